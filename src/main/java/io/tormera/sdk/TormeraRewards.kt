/*
 * Snapshot of reward ids, split into claimed and unclaimed lists.
 */
package io.tormera.sdk

data class TormeraRewards internal constructor(
    val claimed: List<String>,

    val unclaimed: List<String>
)
