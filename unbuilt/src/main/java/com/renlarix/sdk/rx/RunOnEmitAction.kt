/*
 * Defers a single emission: invoking the action emits the stored value to the stored collector.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

internal class RunOnEmitAction<T : Any>(
    private val collector: FlowCollector<Either<T>>,
    private val value: Either<T>
): () -> Unit {

    override fun invoke() {
        collector.emit(value)
    }
}
