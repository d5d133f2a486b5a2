/*
 * Maps each successful upstream value through transform and emits the result; upstream errors skip
 * transform and are forwarded to downstream.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class MapFlow<T, R>(
    private val upstream: Flow<T>,
    private val transform: (T) -> R
) : (FlowCollector<R>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<R>) {
        upstream.collect(object : FlowCollector<T> {
            @Suppress("UNCHECKED_CAST")
            override fun emit(value: Either<T>) {
                when (value) {
                    is SuccessResult -> {
                        // A throw from transform, or from downstream.emit, becomes an ErrorResult;
                        // e.g. transform = { it.toInt() } on "x" emits
                        // ErrorResult(NumberFormatException).
                        runCatching {
                            downstream.emit(SuccessResult(transform(value.value)))
                        }.onFailure {
                            downstream.emit(ErrorResult<R>(it))
                        }
                    }
                    is ErrorResult -> {
                        // The same error object is passed on, retyped by an unchecked cast.
                        downstream.emit(value as Either<R>)
                    }
                }
            }
        })
    }
}
