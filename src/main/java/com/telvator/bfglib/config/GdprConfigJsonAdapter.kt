/*
 * Reads and writes a GdprConfig as a JSON object with one key, "use_sample_policies", through
 * Moshi. fromJson records in a bit mask whether that key appeared. If it did, the public
 * constructor is called directly. If not, the Kotlin default-arguments constructor is used so the
 * class's own default applies; it is looked up by reflection once and cached in constructorRef.
 * toJson always writes the key, taking its value from the raw backing field.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GdprConfigJsonAdapter(moshi: Moshi) : JsonAdapter<GdprConfig?>() {
  
  private val options: JsonReader.Options = JsonReader.Options.of("use_sample_policies")
  
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_useSamplePolicies")
  
  /**
   * Holds the reflected defaults constructor after its first use; if two threads race, both only
   * repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<GdprConfig>? = null
  
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("GdprConfig").append(')')
    }
  
  override fun fromJson(reader: JsonReader): GdprConfig? {
    var _mask0 = -1
    var _anyUseSamplePolicies: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // _useSamplePolicies
          _anyUseSamplePolicies = nullableBooleanAdapter.fromJson(reader)
          // The mask starts at -1 with every bit set, meaning "use the default"; clearing bit 0
          // marks the parameter as supplied, even when the JSON value was null.
          _mask0 = _mask0 and 0x00000001.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe means only bit 0 was cleared, so the key was present. If the key is missing, the
    // mask stays -1 and the reflective path runs.
    if (_mask0 == 0xfffffffe.toInt()) {
      return GdprConfig(
        _anyUseSamplePolicies
      )
    } else {
      // The signature is the Boolean parameter, then an int mask, then a marker type, which
      // together match the synthetic constructor Kotlin emits for default arguments.
      val localConstructor: Constructor<GdprConfig> = this.constructorRef ?:
          GdprConfig::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The mask tells the constructor which parameters to replace with defaults; the marker
      // argument is passed as null.
      return localConstructor.newInstance(
          _anyUseSamplePolicies,
          _mask0,
          null
        )
    }
  }
  
  override fun toJson(writer: JsonWriter, value_: GdprConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("use_sample_policies")
    nullableBooleanAdapter.toJson(writer, value_._useSamplePolicies)
    writer.endObject()
  }
}
