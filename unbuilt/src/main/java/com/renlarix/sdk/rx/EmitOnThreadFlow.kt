/*
 * Collects the upstream flow inside runOnScheduler with the given scheduler, and reaches
 * downstream only through the EmitOnCollector that receives each upstream value.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler

internal class EmitOnThreadFlow<T : Any>(
    private val upstream: Flow<T>,
    private val scheduler: Schedulers
) : (FlowCollector<T>) -> Unit {

    override fun invoke(downstream: FlowCollector<T>) {
        runOnScheduler(scheduler) {
            upstream.collect(EmitOnCollector(this, downstream))
        }
    }
}
