package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads and writes UserAuthenticationConfig as {"welcome_toast_enabled": ..., "rave_adk_enabled": ...}.
 */
class UserAuthenticationConfigJsonAdapter(moshi: Moshi) : JsonAdapter<UserAuthenticationConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        UserAuthenticationConfig.WELCOME_TOAST_ENABLED, UserAuthenticationConfig.RAVE_ADK_ENABLED)
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_welcomeEnabled")

    override fun fromJson(reader: JsonReader): UserAuthenticationConfig {
        val config = UserAuthenticationConfig()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> config._welcomeEnabled = nullableBooleanAdapter.fromJson(reader)
                1 -> config._raveAdkEnabled = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return config
    }

    override fun toJson(writer: JsonWriter, value_: UserAuthenticationConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(UserAuthenticationConfig.WELCOME_TOAST_ENABLED)
        nullableBooleanAdapter.toJson(writer, value_._welcomeEnabled)
        writer.name(UserAuthenticationConfig.RAVE_ADK_ENABLED)
        nullableBooleanAdapter.toJson(writer, value_._raveAdkEnabled)
        writer.endObject()
    }
}
