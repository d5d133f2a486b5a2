/*
 * Immutable value holding one reward identifier, compared by id.
 */
package io.tormera.sdk

data class TormeraReward internal constructor(
    val id: String
)
