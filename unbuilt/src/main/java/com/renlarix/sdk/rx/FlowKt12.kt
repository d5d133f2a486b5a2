/*
 * Relays each upstream emission, success or error, to downstream without change, with every
 * delivery wrapped in a runOnScheduler call on scheduler.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either

class FlowKt12<T> (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {
    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                // Scheduling covers each emit, not the collect call.
                runOnScheduler(scheduler) { downstream.emit(value) }
            }
        })
    }
}
