/*
 * Exception for failed reward claims that carries a ClaimRewardErrorType; each type constant pairs
 * a private string resource id for its message with a public key computed from the constant's
 * name.
 */
package io.tormera.sdk

import androidx.annotation.StringRes

import core.StringResources
import core.errorKeyOf

class ClaimRewardError(val type: ClaimRewardErrorType, message: String? = null) : Exception(message) {
    enum class ClaimRewardErrorType(@StringRes private val messageCode: Int) {
        NOT_INITIALIZED(StringResources.claim_reward_error_not_initialized),
        NO_UNCLAIMED_REWARDS(StringResources.claim_reward_error_no_unclaimed_rewards),
        NO_CONNECTION(StringResources.claim_reward_error_no_connection),
        AD_SHOWING(StringResources.claim_reward_error_ad_showing),
        INTERNAL_ERROR(StringResources.claim_reward_error_internal_error),
        FORCE_CLOSED_BY_SYSTEM(StringResources.claim_reward_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(StringResources.claim_reward_error_force_closed_by_application);

        /**
         * Computed from the constant's name when the enum is initialized, so callers can match
         * errors by key instead of by message text.
         */
        val key = errorKeyOf(name)
    }
}
