/*
 * Re-emits every upstream Either to downstream unaltered, dispatching each single emit through
 * runOnScheduler with scheduler.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either

class FlowKt2<T> (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    /**
     * invoke subscribes to upstream directly; only the per-item deliveries are scheduled.
     */
    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                runOnScheduler(scheduler) { downstream.emit(value) }
            }
        })
    }
}
