package com.renlarix.sdk.rx

class ZipFlow<out T1 : Any, out T2 : Any, out R : Any>(
    private val thisTransform: Flow<T1>,
    private val other: Flow<T2>,
    private val transform: (T1, T2) -> R
) : (FlowCollector<R>) -> Unit {
    override fun invoke(p1: FlowCollector<R>) {
        // Only thisTransform is collected here, and ZipCollector receives this object and p1.
        thisTransform.collect(ZipCollector<T1, T2, R>(this, p1))
    }
}
