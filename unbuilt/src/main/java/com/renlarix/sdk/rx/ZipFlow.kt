package com.renlarix.sdk.rx

class ZipFlow<out T1 : Any, out T2 : Any, out R : Any>(
    private val upstream: Flow<T1>,
    private val other: Flow<T2>,
    private val transform: (T1, T2) -> R
) : (FlowCollector<R>) -> Unit {
    override fun invoke(downstream: FlowCollector<R>) {
        // Only upstream is collected here, and ZipCollector receives this object and downstream.
        upstream.collect(ZipCollector<T1, T2, R>(this, downstream))
    }
}
