package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InternalSDKDebuggingConfig internal constructor(
  @Json(name = ENABLE_GDPR)
  internal var _isGdprEnabled: Boolean? = null,
  @Json(name = MTS_SERVER_DOMAIN)
  internal var _mtsServerDomain: String? = null,
  @Json(name = ENABLE_APPSFLYER_DEBUG_LOGGING)
  internal var _enableAppsFlyerDebugLogging: Boolean? = null,
  @Json(name = TEST_REQUEST_ACCOUNT_DELETION)
  internal var _testRequestAccountDeletion: Boolean? = null,
) {
  /**
   * A missing value counts as enabled; the other flags fall back to false.
   */
  val isGdprEnabled: Boolean get() = _isGdprEnabled ?: true
  val mtsServerDomain: String get() = _mtsServerDomain ?: "https://mobile.example"
  val enableAppsFlyerDebugLogging: Boolean get() = _enableAppsFlyerDebugLogging ?: false
  
  val isTestRequestAccountDeletion: Boolean get() = _testRequestAccountDeletion ?: false
  
  /**
   * Copies only the override's non-null fields, so an override can set a value but never clear
   * one. For example, an override with _isGdprEnabled = false and everything else null changes
   * only that field. Because this is a data class, its equals and hashCode change after the call.
   */
  fun applyOverrideValues(internalSDKDebuggingOverride: InternalSDKDebuggingConfig) {
    internalSDKDebuggingOverride._enableAppsFlyerDebugLogging?.let {
      _enableAppsFlyerDebugLogging = it
    }
    
    internalSDKDebuggingOverride._isGdprEnabled?.let {
      _isGdprEnabled = it
    }
    
    internalSDKDebuggingOverride._mtsServerDomain?.let {
      _mtsServerDomain = it
    }
    
    internalSDKDebuggingOverride._testRequestAccountDeletion?.let {
      _testRequestAccountDeletion = it
    }
  }
  
  companion object {
    const val SECTION_NAME = "internal_sdk_debugging"
    
    /**
     * These keys must match the option names in InternalSDKDebuggingConfigJsonAdapter, which
     * hardcodes the same strings.
     */
    const val ENABLE_GDPR = "gdpr_is_enabled"
    const val MTS_SERVER_DOMAIN = "mts_server_domain"
    const val ENABLE_APPSFLYER_DEBUG_LOGGING = "enable_appsflyer_debug_logging";
    const val TEST_REQUEST_ACCOUNT_DELETION = "test_request_account_deletion";
  }
}
