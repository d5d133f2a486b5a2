package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

// Pairs the already received result with each nested result of the other flow.
class Zip2InnerAction<out T : Any, out TOther : Any, out R : Any>(
    private val thisTransform: Flow<Either<TOther>>,
    private val it1: Either<T>,
    private val transform: (T, TOther) -> R
) : (FlowCollector<Either<R>>) -> Unit {
    override fun invoke(p1: FlowCollector<Either<R>>) {
        thisTransform.collect(object : FlowCollector<Either<TOther>> {
            override fun emit(value: Either<Either<TOther>>) {
                // Each result is nested twice: the outer layer is the flow's own result and the
                // inner layer is the value it carries. An error at either level emits error()
                // without calling transform.
                when (value) {
                    is SuccessResult -> {
                        when (val value2 = value.value) {
                            is SuccessResult -> {
                                p1.emit(SuccessResult(transform((it1 as SuccessResult<T>).value, value2.value)))
                            }
                            is ErrorResult -> {
                                p1.emit(value2.error())
                            }
                        }
                    }
                    is ErrorResult -> {
                        p1.emit(value.error())
                    }
                }
            }

        })
    }
}
