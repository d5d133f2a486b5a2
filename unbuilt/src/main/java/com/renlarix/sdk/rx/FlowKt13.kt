/*
 * Passes upstream items straight through to the downstream collector, wrapping each forwarding
 * emit in runOnScheduler for the configured scheduler.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either

class FlowKt13 <T> (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                // Errors take this same path; no result is inspected.
                runOnScheduler(scheduler) { downstream.emit(value) }
            }
        })
    }
}
