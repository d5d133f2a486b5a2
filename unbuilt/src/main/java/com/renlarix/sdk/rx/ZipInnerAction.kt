package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

internal class ZipInnerAction<out T1 : Any, out T2 : Any, out R : Any>(
    private val thisTransform: Flow<T2>,
    private val it1: T1,
    private val transform: (T1, T2) -> R
) :
    (FlowCollector<R>) -> Unit {
    /**
     * Combines it1 with every success of thisTransform, so one outer value can yield several
     * results. An error emits value.error() without calling transform.
     */
    override fun invoke(it: FlowCollector<R>) {
        thisTransform.collect(object : FlowCollector<T2> {
            override fun emit(value: Either<T2>) {
                when (value) {
                    is SuccessResult -> {
                        it.emit(transform(it1, value.value))
                    }
                    is ErrorResult -> {
                        it.emit(value.error())
                    }
                }
            }

        })
    }
}
