package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either

class TransformOnThreadFlow<out T : Any, out R : Any>(
    private val upstream: Flow<T>,
    private val scheduler: Schedulers,
    private val transform: (collector: FlowCollector<R>, value: Either<T>) -> Unit
) : (FlowCollector<R>) -> Unit {
    /**
     * The upstream flow is collected through runOnScheduler, and downstream is reached only via
     * TransformOnThreadCollector.
     */
    override fun invoke(downstream: FlowCollector<R>) {
        runOnScheduler(scheduler) {
            upstream.collect(TransformOnThreadCollector(this, downstream))
        }

    }
}
