/*
 * Holds the "core" config section as four nullable fields that Moshi fills by JSON key, with
 * getters that supply a default when a key was never set. validate() requires app_name and
 * app_store and limits the name to 50 characters. applyOverrideValues merges a second CoreConfig
 * into this one field by field. Only the values that the override actually set replace the current
 * ones.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.json.JSONException

@JsonClass(generateAdapter = true)
data class CoreConfig(
    @Json(name = APP_NAME)
    internal var _appName: String? = null,
    @Json(name = APP_STORE)
    internal var _appStore: String? = null,
    @Json(name = CUSTOM_EVENTS_ENABLED)
    internal var _customEventsEnabled: Boolean? = null,
    @Json(name = USER_ID_REQUIRED_FOR_EVENT_LOGGING)
    internal var _userIdRequiredForEventLogging: Boolean? = null
) : ConfigValidator() {
    val appName: String
        get() = _appName ?: ""
    val userIdRequiredForEventLogging: Boolean
        get() = _userIdRequiredForEventLogging ?: false
    val appStore: String
        get() = _appStore ?: ""
    val customEventsEnabled: Boolean
        // null means true, true equals true, false equals false
        get() = _customEventsEnabled ?: true

    companion object {
        const val SECTION_NAME = "core"
        const val APP_NAME = "app_name"
        const val USER_ID_REQUIRED_FOR_EVENT_LOGGING = "user_id_required_for_event_logging"
        const val APP_STORE = "app_store"
        const val CUSTOM_EVENTS_ENABLED = "custom_events_enabled"
    }

    // MARK: - Overrides

    @Throws(JSONException::class)
    override fun validate() {
        if (_appName == null) {
            throwExceptionForMissingRequiredField(APP_NAME, SECTION_NAME)
        }
        // Length counts UTF-16 chars, so a 51-character name is rejected and a 50-character one
        // passes.
        if ((_appName?.length ?: 0) > 50) {
            throw IllegalStateException("App Name in bfg_config.json file cannot be longer than 50 characters")
        }
        if (_appStore == null) {
            throwExceptionForMissingRequiredField(APP_STORE, SECTION_NAME)
        }
    }

    /**
     * A null field in coreOverride leaves this one unchanged. An override holding only
     * custom_events_enabled: false changes just that flag and keeps the name and store.
     */
    fun applyOverrideValues(coreOverride: CoreConfig) {
        coreOverride._customEventsEnabled?.let {
            _customEventsEnabled = it
        }
        coreOverride._appName?.let {
            _appName = it
        }
        coreOverride._appStore?.let {
            _appStore = it
        }
        coreOverride._userIdRequiredForEventLogging?.let {
            _userIdRequiredForEventLogging = it
        }
    }
}
