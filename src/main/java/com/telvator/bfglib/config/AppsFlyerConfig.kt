package com.telvator.bfglib.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppsFlyerConfig(
    internal var _isEnabled: Boolean? = null,
    internal var _clickDomains: List<String>? = null,
    internal var _devKey: String? = null,
    internal var _overrideCustomerID: Boolean? = null
) {
    val isEnabled: Boolean
        get() = _isEnabled ?: false
    val clickDomains: List<String>
        get() = _clickDomains ?: emptyList()
    val devKey: String
        get() = _devKey ?: ""
    val overrideCustomerID: Boolean
        get() = _overrideCustomerID ?: false

    companion object {
        const val SECTION_NAME = "appsflyer"
        const val IS_ENABLED = "is_enabled"
        const val CLICK_DOMAINS = "click_domains"
        const val DEV_KEY = "dev_key"
        const val OVERRIDE_CUSTOMER_ID = "override_customer_id"
    }

    fun applyOverrideValues(appsFlyerOverride: AppsFlyerConfig) {
        appsFlyerOverride._isEnabled?.let { _isEnabled = it }
        appsFlyerOverride._clickDomains?.let { _clickDomains = it }
        appsFlyerOverride._devKey?.let { _devKey = it }
        appsFlyerOverride._overrideCustomerID?.let { _overrideCustomerID = it }
    }
}
