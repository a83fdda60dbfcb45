/*
 * Reads and writes CrossSellButtonConfig as a JSON object by hand. fromJson walks the object's
 * names, matches them against options and decodes each known value as a nullable Boolean. toJson
 * writes both keys back through the same Boolean adapter.
 */
package com.telvator.bfglib.config

import com.telvator.bfglib.config.CrossSellButtonConfig.Companion.IS_ENABLED
import com.telvator.bfglib.config.CrossSellButtonConfig.Companion.USE_SAMPLE_BUTTON
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A [JsonAdapter] for [CrossSellButtonConfig] with optional
 * properties.
 */
class CrossSellButtonConfigJsonAdapter(moshi: Moshi) : JsonAdapter<CrossSellButtonConfig>() {
    /**
     * Option order sets the index that selectName returns: 0 for IS_ENABLED and 1 for
     * USE_SAMPLE_BUTTON.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(IS_ENABLED, USE_SAMPLE_BUTTON)
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_isEnabled")
    override fun fromJson(reader: JsonReader): CrossSellButtonConfig {
        var isEnabled: Boolean? = null
        // Each underscore flag records whether its key appeared at all, so a key given as JSON
        // null still counts as set.
        var _isEnabled = false
        var useSampleButton: Boolean? = null
        var _useSampleButton = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown names are skipped along with their values, so extra keys do not fail
                    // the parse.
                    reader.skipValue()
                }
                0 -> {
                    isEnabled = nullableBooleanAdapter.fromJson(reader)
                    _isEnabled = true
                }
                1 -> {
                    useSampleButton = nullableBooleanAdapter.fromJson(reader)
                    _useSampleButton = true
                }
            }
        }
        reader.endObject()
        // Fields that were not seen keep the constructor's null. For example, {"is_enabled": true}
        // yields _isEnabled true and _useSampleButton null.
        val result = CrossSellButtonConfig(null, null)
        return result.copy(
            _isEnabled = if (_isEnabled) isEnabled else result._isEnabled,
            _useSampleButton = if (_useSampleButton) useSampleButton else result._useSampleButton
        )
    }

    override fun toJson(writer: JsonWriter, value: CrossSellButtonConfig?) {
        // A null config is rejected here rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(IS_ENABLED)
        nullableBooleanAdapter.toJson(writer, value._isEnabled)
        writer.name(USE_SAMPLE_BUTTON)
        nullableBooleanAdapter.toJson(writer, value._useSampleButton)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "CrossSellButtonConfig" + ")"
    }
}
