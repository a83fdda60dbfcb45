/*
 * Holds the "debugging" section's log_json_report flag, which is off when unset.
 * applyOverrideValues replaces it only when the override sets it.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DebuggingConfig(
    @Json(name = LOG_JSON_REPORT)
    internal var _logJsonReport: Boolean? = null
) {
    val logJsonReport: Boolean
        get() = _logJsonReport ?: false

    companion object {
        const val SECTION_NAME = "debugging"
        const val LOG_JSON_REPORT = "log_json_report"
    }

    fun applyOverrideValues(debuggingOverride: DebuggingConfig) {
        debuggingOverride._logJsonReport?.let { _logJsonReport = it }
    }
}
