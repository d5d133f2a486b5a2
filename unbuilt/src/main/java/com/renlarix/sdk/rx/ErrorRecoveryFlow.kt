/*
 * Wraps downstream in an anonymous collector and then collects upstream once through it, so
 * successes pass through and errors turn into successes before reaching downstream.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

// Collects the upstream flow and replaces each error with a success value built by the transform.
class ErrorRecoveryFlow<T : Any>(
    private val upstream: Flow<T>,
    private val transform: (collector: FlowCollector<T>, value: Throwable) -> T
) : (FlowCollector<T>) -> Unit {
    override fun invoke(downstream: FlowCollector<T>) {
        val recovering = object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                when (value) {
                    is ErrorResult -> {
                        // transform receives the downstream collector as well as the Throwable, so
                        // it may emit to downstream itself before its returned value is emitted as
                        // a success.
                        downstream.emit(SuccessResult(transform(downstream, value.value)))
                    }
                    is SuccessResult -> {
                        downstream.emit(value)
                    }
                }
            }
        }
        upstream.collect(recovering)
    }
}
