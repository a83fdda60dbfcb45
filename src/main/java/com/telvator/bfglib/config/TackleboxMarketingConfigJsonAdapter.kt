package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads and writes TackleboxMarketingConfig as {"game_service_identifier": ...}.
 */
class TackleboxMarketingConfigJsonAdapter(moshi: Moshi) : JsonAdapter<TackleboxMarketingConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of(TackleboxMarketingConfig.GAME_SERVICE_IDENTIFIER)
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "_gameServiceIdentifier")

    override fun fromJson(reader: JsonReader): TackleboxMarketingConfig {
        val config = TackleboxMarketingConfig()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> config._gameServiceIdentifier = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return config
    }

    override fun toJson(writer: JsonWriter, value_: TackleboxMarketingConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(TackleboxMarketingConfig.GAME_SERVICE_IDENTIFIER)
        nullableStringAdapter.toJson(writer, value_._gameServiceIdentifier)
        writer.endObject()
    }
}
