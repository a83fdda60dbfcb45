package com.telvator.bfglib.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ZendeskConfig(
    internal var _isEnabled: Boolean? = null,
    internal var _zendeskUrl: String? = null,
    internal var _zendeskAppID: String? = null
) {
    val isEnabled: Boolean
        get() = _isEnabled ?: false
    val zendeskUrl: String
        get() = _zendeskUrl ?: ""
    val zendeskAppID: String
        get() = _zendeskAppID ?: ""

    companion object {
        const val SECTION_NAME = "zendesk"
        const val IS_ENABLED = "is_enabled"
        const val ZENDESK_URL = "zendesk_url"
        const val ZENDESK_APP_IDENTIFIER = "zendesk_app_identifier"
    }

    fun applyOverrideValues(zendeskOverride: ZendeskConfig) {
        zendeskOverride._isEnabled?.let { _isEnabled = it }
        zendeskOverride._zendeskUrl?.let { _zendeskUrl = it }
        zendeskOverride._zendeskAppID?.let { _zendeskAppID = it }
    }
}
