/*
 * Recovers from upstream errors: an ErrorResult is turned into a success holding the fallback
 * value from transform, while successes pass through unchanged.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class FlowKt3 <T> (
    private val upstream: Flow<T>,
    private val transform: (FlowCollector<T>, Throwable) -> T
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                // transform also receives downstream itself, and any exception it throws is not
                // caught here but propagates out of emit. Example: ErrorResult(e) with transform
                // returning 0 yields SuccessResult(0).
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
