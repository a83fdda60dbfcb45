package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads and writes ZendeskConfig: "is_enabled", "zendesk_url", "zendesk_app_identifier".
 */
class ZendeskConfigJsonAdapter(moshi: Moshi) : JsonAdapter<ZendeskConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of(ZendeskConfig.IS_ENABLED,
        ZendeskConfig.ZENDESK_URL, ZendeskConfig.ZENDESK_APP_IDENTIFIER)
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_isEnabled")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "_zendeskUrl")

    override fun fromJson(reader: JsonReader): ZendeskConfig {
        val config = ZendeskConfig()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> config._isEnabled = nullableBooleanAdapter.fromJson(reader)
                1 -> config._zendeskUrl = nullableStringAdapter.fromJson(reader)
                2 -> config._zendeskAppID = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return config
    }

    override fun toJson(writer: JsonWriter, value_: ZendeskConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(ZendeskConfig.IS_ENABLED)
        nullableBooleanAdapter.toJson(writer, value_._isEnabled)
        writer.name(ZendeskConfig.ZENDESK_URL)
        nullableStringAdapter.toJson(writer, value_._zendeskUrl)
        writer.name(ZendeskConfig.ZENDESK_APP_IDENTIFIER)
        nullableStringAdapter.toJson(writer, value_._zendeskAppID)
        writer.endObject()
    }
}
