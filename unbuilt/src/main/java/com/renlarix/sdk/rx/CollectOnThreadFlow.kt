package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler

class CollectOnThreadFlow<out T : Any>(
    private val thisTransformOnThread: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override fun invoke(thisCollector: FlowCollector<T>) {
        // Upstream collection is started through runOnScheduler with the given scheduler.
        runOnScheduler(scheduler) {
            thisTransformOnThread.collect(Transform9Collector(this, thisCollector))
        }
    }
}
