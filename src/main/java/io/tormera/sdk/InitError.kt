/*
 * Exception for initialization failures; its InitErrorType enum ties each kind to a private string
 * resource id and a private key computed from the constant's name.
 */
package io.tormera.sdk

import androidx.annotation.StringRes

import core.StringResources
import core.errorKeyOf

class InitError(val type: InitErrorType, message: String? = null) : Exception(message) {
    enum class InitErrorType(@StringRes private val messageCode: Int) {
        INVALID_API_KEY(StringResources.init_error_invalid_api_key),
        INVALID_API_KEY_FOR_BUNDLE_ID(StringResources.init_error_invalid_api_key_for_bundle_id),
        INTERNAL_ERROR(StringResources.init_error_internal_error);

        private val key = errorKeyOf(name)
    }
}
