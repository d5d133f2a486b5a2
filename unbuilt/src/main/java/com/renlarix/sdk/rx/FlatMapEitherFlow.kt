/*
 * Flattens a flow of Either items: inner successes go through transform, inner and outer errors
 * are forwarded, and all results reach one downstream collector through an anonymous collector
 * passed to upstream.collect.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class FlatMapEitherFlow<T, R>(
    private val upstream: Flow<Either<T>>,
    private val transform: (T) -> Either<R>
) : (FlowCollector<Either<R>>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<Either<R>>) {
        upstream.collect(object : FlowCollector<Either<T>> {
            @Suppress("UNCHECKED_CAST")
            override fun emit(value: Either<Either<T>>) {
                when (value) {
                    is SuccessResult -> {
                        val inner = value.value
                        // Inner errors are passed on as successful values; only thrown exceptions become errors
                        runCatching {
                            when (inner) {
                                is ErrorResult ->
                                    downstream.emit(SuccessResult(inner as Either<R>))
                                is SuccessResult ->
                                    downstream.emit(SuccessResult(transform(inner.value)))
                            }
                        }.onFailure {
                            downstream.emit(ErrorResult(it))
                        }
                    }
                    is ErrorResult -> {
                        // Outer errors are re-emitted unchanged, retyped by an unchecked cast
                        // rather than rewrapped.
                        downstream.emit(value as Either<Either<R>>)
                    }
                }
            }
        })
    }
}
