package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

internal class Zip2Flow<out T : Any, TOther : Any, out R : Any>(
    private val upstream: Flow<Either<T>>,
    private val other: FlowInner<TOther>,
    private val transform: (T, TOther) -> R
) : (FlowCollector<Either<R>>) -> Unit {
    override fun invoke(downstream: FlowCollector<Either<R>>) {
        // Only upstream is collected here, and Zip2Collector receives this object and downstream.
        upstream.collect(Zip2Collector<T, TOther, R>(this, downstream))
    }
}

internal typealias FlowInner<T> = (FlowCollector<T>) -> Unit
