/*
 * Subscribes to upstream from within runOnScheduler on the given scheduler, passing downstream
 * wrapped in a FlowKt6Collector as the collector for every item.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler

class FlowKt6<T>  (
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        runOnScheduler(scheduler) {
            upstream.collect(FlowKt6Collector(downstream))
        }
    }
}
