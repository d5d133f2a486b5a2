/*
 * Collects the other flow, whose emissions wrap a second Either. Each inner success is combined
 * with the value held by first through transform. Inner and outer errors are forwarded as error
 * results, and transform is not called for them.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

// Pairs the already received result with each nested result of the other flow.
class Zip2InnerAction<out T : Any, out TOther : Any, out R : Any>(
    private val other: Flow<Either<TOther>>,
    private val first: Either<T>,
    private val transform: (T, TOther) -> R
) : (FlowCollector<Either<R>>) -> Unit {
    override fun invoke(downstream: FlowCollector<Either<R>>) {
        other.collect(object : FlowCollector<Either<TOther>> {
            override fun emit(value: Either<Either<TOther>>) {
                when (value) {
                    is SuccessResult -> {
                        when (val inner = value.value) {
                            is SuccessResult -> {
                                // The cast requires first to be a SuccessResult. transform runs
                                // once for each inner success, so one first value can produce
                                // several results.
                                downstream.emit(SuccessResult(transform((first as SuccessResult<T>).value, inner.value)))
                            }
                            is ErrorResult -> {
                                downstream.emit(inner.error())
                            }
                        }
                    }
                    is ErrorResult -> {
                        downstream.emit(value.error())
                    }
                }
            }

        })
    }
}
