/*
 * Holds the "gdpr" section's use_sample_policies flag, which is false when unset. It merges an
 * override that changes the flag only if the override set a value.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GdprConfig(
    @Json(name = USE_SAMPLE_POLICIES)
    internal var _useSamplePolicies: Boolean? = null
) {
    val useSamplePolicies: Boolean
        get() = _useSamplePolicies ?: false

    companion object {
        const val SECTION_NAME = "gdpr"
        const val USE_SAMPLE_POLICIES = "use_sample_policies"
    }

    fun applyOverrideValues(gdprOverride: GdprConfig) {
        gdprOverride._useSamplePolicies?.let { _useSamplePolicies = it }
    }
}
