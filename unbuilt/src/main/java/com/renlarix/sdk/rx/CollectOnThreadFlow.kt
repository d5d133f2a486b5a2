/*
 * Runs collection of the upstream flow through runOnScheduler with the given scheduler, and routes
 * every upstream emission to downstream through a CollectOnThreadCollector.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler

class CollectOnThreadFlow<out T : Any>(
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override fun invoke(downstream: FlowCollector<T>) {
        runOnScheduler(scheduler) {
            upstream.collect(CollectOnThreadCollector(this, downstream))
        }
    }
}
