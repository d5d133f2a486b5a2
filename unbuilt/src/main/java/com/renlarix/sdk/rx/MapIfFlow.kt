/*
 * Applies transform only to successful values that satisfy condition, forwarding other successes
 * as new SuccessResult wrappers and errors as the same objects.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult

class MapIfFlow<T>(
    private val upstream: Flow<T>,
    private val condition: (T) -> Boolean,
    private val transform: (T) -> T
) : (FlowCollector<T>) -> Unit {

    override operator fun invoke(downstream: FlowCollector<T>) {
        upstream.collect(object : FlowCollector<T> {
            override fun emit(value: Either<T>) {
                when (value) {
                    is SuccessResult -> {
                        val success = value.value
                        runCatching {
                            // With condition = { it > 0 } and transform = { it * 2 }, 3 emits 6
                            // and -1 emits -1; a throw from condition, transform or
                            // downstream.emit becomes an ErrorResult.
                            when (condition(success)) {
                                true -> downstream.emit(SuccessResult(transform(success)))
                                false -> downstream.emit(SuccessResult(success))
                            }
                        }.onFailure {
                            downstream.emit(ErrorResult(it))
                        }
                    }
                    is ErrorResult -> {
                        // No cast is needed because the element type is unchanged.
                        downstream.emit(value)
                    }
                }
            }
        })
    }
}
