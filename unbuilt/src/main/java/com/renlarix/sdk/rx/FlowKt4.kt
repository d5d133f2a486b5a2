/*
 * Replaces each upstream ErrorResult with a SuccessResult of the value transform builds from the
 * collector and the Throwable; successful items are forwarded untouched.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class FlowKt4 <T> (
    private val upstream: Flow<T>,
    private val transform: (FlowCollector<T>, Throwable) -> T
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                // Exceptions thrown by transform are not caught and propagate out of emit. For
                // instance, a transform returning an empty list turns ErrorResult(e) into
                // SuccessResult(emptyList()).
                when (value) {
                    is ErrorResult -> {
                        // An error is replaced by the transform's result, emitted as a success
                        downstream.emit(SuccessResult(transform(downstream, value.value)))
                    }
                    is SuccessResult -> {
                        downstream.emit(value)
                    }
                }
            }
        })
    }
}
