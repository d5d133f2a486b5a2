/*
 * Runs the whole upstream.collect call inside runOnScheduler with scheduler, so subscription as
 * well as delivery happen within it, using a FlowKt5Collector wrapping downstream.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler

class FlowKt5<T> (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {
    override operator fun invoke(downstream: FlowCollector<T>) {
        runOnScheduler(scheduler) {
            upstream.collect(FlowKt5Collector(downstream))
        }
    }
}
