/*
 * Moshi adapter that reads and writes a RaveConfig as a JSON object whose only recognised key,
 * rave, holds a string-keyed map of arbitrary values; any other keys are skipped on read.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RaveConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RaveConfig>() {
  /**
   * Index 0 of these options matches the rave key in the selectName switch in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("rave")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Any::class.java), emptySet(), "raveSettings")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("RaveConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): RaveConfig {
    reader.beginObject()
    // If rave never appears, this stays null and the new RaveConfig keeps its own default map; an
    // explicit JSON null instead throws.
    var raveSettings: MutableMap<String, Any>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> raveSettings = mutableMapOfStringAnyAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("raveSettings", "rave", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RaveConfig().apply {
        this.raveSettings = raveSettings ?: this.raveSettings
    }
  }

  override fun toJson(writer: JsonWriter, value_: RaveConfig?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      // Output always holds exactly the rave key, even when the map is empty.
      writer.beginObject()
      writer.name("rave")
      mutableMapOfStringAnyAdapter.toJson(writer, value_.raveSettings)
      writer.endObject()
  }
}
