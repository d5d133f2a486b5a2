/*
 * Forwards every upstream value, success or error, unchanged to the downstream collector, handing
 * each delivery to runOnScheduler with the given scheduler.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either

class FlowKt11 <T> (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                // upstream.collect itself is called directly from invoke.
                runOnScheduler(scheduler) { downstream.emit(value) }
            }
        })
    }
}
