package com.telvator.bfglib.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserAuthenticationConfig(
    internal var _welcomeEnabled: Boolean? = null,
    internal var _raveAdkEnabled: Boolean? = null
) {
    val welcomeEnabled: Boolean
        get() = _welcomeEnabled ?: true
    val raveAdkEnabled: Boolean
        get() = _raveAdkEnabled ?: true

    companion object {
        const val SECTION_NAME = "user_authentication"
        const val WELCOME_TOAST_ENABLED = "welcome_toast_enabled"
        const val RAVE_ADK_ENABLED = "rave_adk_enabled"
    }

    fun applyOverrideValues(userAuthenticationOverride: UserAuthenticationConfig) {
        userAuthenticationOverride._welcomeEnabled?.let { _welcomeEnabled = it }
        userAuthenticationOverride._raveAdkEnabled?.let { _raveAdkEnabled = it }
    }
}
