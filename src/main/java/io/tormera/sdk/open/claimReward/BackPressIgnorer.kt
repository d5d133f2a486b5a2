/*
 * An empty back-press handler, so a registered callback swallows Back.
 */
package io.tormera.sdk.open.claimReward

import androidx.activity.OnBackPressedCallback

internal val BackPressIgnorer: OnBackPressedCallback.() -> Unit = {}
