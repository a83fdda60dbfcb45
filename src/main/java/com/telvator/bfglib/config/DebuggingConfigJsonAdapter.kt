/*
 * Converts DebuggingConfig to and from JSON with Moshi, using one nullable Boolean adapter for
 * log_json_report. fromJson uses the same mask scheme as CoreConfigJsonAdapter with a single bit.
 * toJson always writes the one key and rejects a null value.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * @synthesized
 */
class DebuggingConfigJsonAdapter (
    moshi: Moshi
) : JsonAdapter<DebuggingConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("log_json_report")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_logJsonReport")

    @Volatile
    private var constructorRef: Constructor<DebuggingConfig>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("DebuggingConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): DebuggingConfig {
        var _logJsonReport: Boolean? = null
        // Reading log_json_report clears bit 0, taking -1 to -2, which selects the primary
        // constructor below.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    _logJsonReport = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                -1 -> {
                    // Unknown keys and their values are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (mask == -2) {
            return DebuggingConfig(_logJsonReport)
        }

        // This is reached only when log_json_report is absent, and the reflective lookup is kept
        // in constructorRef after its first use.
        val localConstructor: Constructor<DebuggingConfig> = this.constructorRef ?:
        DebuggingConfig::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
            Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }

        // mask still has bit 0 set, so the parameter takes its default of null.
        return localConstructor.newInstance(_logJsonReport, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: DebuggingConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("log_json_report")
        nullableBooleanAdapter.toJson(writer, value_._logJsonReport)
        writer.endObject()
    }
}
