/*
 * Holds the cross-sell button flags read from config JSON. Each raw value stays nullable, so an
 * unset key can be told apart from false, and applyOverrideValues layers another instance on top.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CrossSellButtonConfig(
    @Json(name = IS_ENABLED)
    internal var _isEnabled: Boolean? = null,
    @Json(name = USE_SAMPLE_BUTTON)
    internal var _useSampleButton: Boolean? = null,
) {
    val isEnabled: Boolean get() = _isEnabled ?: false
    val useSampleButton: Boolean get() = _useSampleButton ?: false

    companion object {
        const val SECTION_NAME = "cross_sell_button"
        const val IS_ENABLED = "is_enabled"
        const val USE_SAMPLE_BUTTON = "use_sample_button"
    }

    /**
     * Only non-null override fields replace this instance's values, so an override with both
     * fields null changes nothing.
     */
    fun applyOverrideValues(crossSellOverride: CrossSellButtonConfig) {
        crossSellOverride._isEnabled?.let { this._isEnabled = it }
        crossSellOverride._useSampleButton?.let { this._useSampleButton = it }
    }
}
