package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

internal class ZipInnerAction<out T1 : Any, out T2 : Any, out R : Any>(
    private val other: Flow<T2>,
    private val first: T1,
    private val transform: (T1, T2) -> R
) :
    (FlowCollector<R>) -> Unit {
    /**
     * Combines first with every success of other, so one outer value can yield several
     * results. An error emits value.error() without calling transform.
     */
    override fun invoke(downstream: FlowCollector<R>) {
        other.collect(object : FlowCollector<T2> {
            override fun emit(value: Either<T2>) {
                when (value) {
                    is SuccessResult -> {
                        downstream.emit(transform(first, value.value))
                    }
                    is ErrorResult -> {
                        downstream.emit(value.error())
                    }
                }
            }

        })
    }
}
