/*
 * Exception that explains why a show request failed, through a ShowErrorType naming the cause.
 * Each type constant holds a private string resource id for its message and a public key computed
 * from the constant's name, so callers can branch on type or key instead of on message text.
 */
package io.tormera.sdk

import androidx.annotation.StringRes

import core.StringResources
import core.errorKeyOf

class ShowError(val type: ShowErrorType, message: String? = null) : Exception(message) {
    enum class ShowErrorType(@StringRes private val messageCode: Int) {
        NOT_INITIALIZED(StringResources.show_error_not_initialized),
        NO_AD_AVAILABLE(StringResources.show_error_no_ad_available),
        MEDIA_FILE_NOT_FOUND(StringResources.show_error_media_file_not_found),
        MEDIA_PLAYER_ERROR(StringResources.show_error_media_player_error),
        ERROR_WHILE_SHOWING(StringResources.show_error_error_while_showing),
        FORCE_CLOSED_BY_SYSTEM(StringResources.show_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(StringResources.show_error_force_closed_by_application),
        ALREADY_SHOWING(StringResources.show_error_already_showing),
        SKIPPED(StringResources.show_error_skipped),
        CLAIM_REWARDS_SCREEN_SHOWING(StringResources.show_error_claim_rewards_screen_showing),
        INTERNAL_ERROR(StringResources.show_error_internal_error);

        /**
         * Computed from the constant's name once, when the enum is initialized.
         */
        val key = errorKeyOf(name)
    }
}
