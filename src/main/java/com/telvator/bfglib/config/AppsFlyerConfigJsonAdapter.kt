package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Reads and writes AppsFlyerConfig: "is_enabled", "click_domains", "dev_key", "override_customer_id".
 */
class AppsFlyerConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AppsFlyerConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of(AppsFlyerConfig.IS_ENABLED,
        AppsFlyerConfig.CLICK_DOMAINS, AppsFlyerConfig.DEV_KEY, AppsFlyerConfig.OVERRIDE_CUSTOMER_ID)
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_isEnabled")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "_clickDomains")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "_devKey")

    override fun fromJson(reader: JsonReader): AppsFlyerConfig {
        val config = AppsFlyerConfig()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> config._isEnabled = nullableBooleanAdapter.fromJson(reader)
                1 -> config._clickDomains = nullableListOfStringAdapter.fromJson(reader)
                2 -> config._devKey = nullableStringAdapter.fromJson(reader)
                3 -> config._overrideCustomerID = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return config
    }

    override fun toJson(writer: JsonWriter, value_: AppsFlyerConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(AppsFlyerConfig.IS_ENABLED)
        nullableBooleanAdapter.toJson(writer, value_._isEnabled)
        writer.name(AppsFlyerConfig.CLICK_DOMAINS)
        nullableListOfStringAdapter.toJson(writer, value_._clickDomains)
        writer.name(AppsFlyerConfig.DEV_KEY)
        nullableStringAdapter.toJson(writer, value_._devKey)
        writer.name(AppsFlyerConfig.OVERRIDE_CUSTOMER_ID)
        nullableBooleanAdapter.toJson(writer, value_._overrideCustomerID)
        writer.endObject()
    }
}
