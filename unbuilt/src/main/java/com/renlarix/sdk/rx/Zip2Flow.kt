package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

internal class Zip2Flow<out T : Any, TOther : Any, out R : Any>(
    private val thisTransform: Flow<Either<T>>,
    private val other: FlowInner<TOther>,
    private val transform: (T, TOther) -> R
) : (FlowCollector<Either<R>>) -> Unit {
    override fun invoke(p1: FlowCollector<Either<R>>) {
        // Only thisTransform is collected here, and Zip2Collector receives this object and p1.
        thisTransform.collect(Zip2Collector<T, TOther, R>(this, p1))
    }
}

internal typealias FlowInner<T> = (FlowCollector<T>) -> Unit
