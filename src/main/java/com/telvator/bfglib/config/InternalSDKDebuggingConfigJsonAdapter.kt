/*
 * Converts InternalSDKDebuggingConfig to and from a JSON object with four keys through Moshi.
 * fromJson clears one bit in a mask for each key it finds. If all four keys are present it calls
 * the constructor directly; otherwise it uses the reflected default-arguments constructor, which
 * it caches. toJson writes the raw nullable backing fields, not the defaulting getters, so a value
 * that was never set goes back out as null.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InternalSDKDebuggingConfigJsonAdapter(moshi: Moshi) : JsonAdapter<InternalSDKDebuggingConfig?>() {
  
  /**
   * The index of each name here is the branch number in fromJson and decides its mask bit: index 0
   * uses bit 1, index 3 uses bit 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("gdpr_is_enabled",
      "mts_server_domain", "enable_appsflyer_debug_logging", "test_request_account_deletion")
  
  /**
   * This one adapter is shared by all three Boolean fields; the field name passed here serves only
   * as a label.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_isGdprEnabled")
  
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "_mtsServerDomain")
  
  @Volatile
  private var constructorRef: Constructor<InternalSDKDebuggingConfig>? = null
  
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("InternalSDKDebuggingConfig").append(')')
    }
  
  override fun fromJson(reader: JsonReader): InternalSDKDebuggingConfig? {
    var _mask0 = -1
    var _anyGdprIsEnabled: Boolean? = null
    var _anyMtsServerDomain: String? = null
    var _anyEnableAppsFlyerDebugLogging: Boolean? = null
    var _anyTestRequestAccountDeletion: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the name's index in options, or -1 for a key it does not know.
      when (reader.selectName(options)) {
        0 -> {
          // _isGdprEnabled
          _anyGdprIsEnabled = nullableBooleanAdapter.fromJson(reader)
          // An explicit JSON null still clears the bit, so it counts as supplied rather than
          // defaulted.
          _mask0 = _mask0 and 0x00000001.inv()
        }
        1 -> {
          // _mtsServerDomain
          _anyMtsServerDomain = nullableStringAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x00000002.inv()
        }
        2 -> {
          // _enableAppsFlyerDebugLogging
          _anyEnableAppsFlyerDebugLogging = nullableBooleanAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x00000004.inv()
        }
        3 -> {
          // _testRequestAccountDeletion
          _anyTestRequestAccountDeletion = nullableBooleanAdapter.fromJson(reader)
          _mask0 = _mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value keeps the reader aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 means the low four bits are all cleared, so every key appeared. If only
    // gdpr_is_enabled is present, the mask is 0xfffffffe and the reflective path fills in the
    // other three.
    if (_mask0 == 0xfffffff0.toInt()) {
      return InternalSDKDebuggingConfig(
        _anyGdprIsEnabled,
        _anyMtsServerDomain,
        _anyEnableAppsFlyerDebugLogging,
        _anyTestRequestAccountDeletion
      )
    } else {
      // The parameter types must follow the declaration order, then the int mask, then the marker;
      // any change to the class's parameters must be mirrored here.
      val localConstructor: Constructor<InternalSDKDebuggingConfig> = this.constructorRef
          ?: InternalSDKDebuggingConfig::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          String::class.java, Boolean::class.javaObjectType, Boolean::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // The constructor substitutes declared defaults for every parameter whose bit is still set.
      return localConstructor.newInstance(
          _anyGdprIsEnabled,
          _anyMtsServerDomain,
          _anyEnableAppsFlyerDebugLogging,
          _anyTestRequestAccountDeletion,
          _mask0,
          null
        )
    }
  }
  
  override fun toJson(writer: JsonWriter, value_: InternalSDKDebuggingConfig?) {
    // Callers that need to handle null must wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in a fixed order, and all four are always emitted.
    writer.beginObject()
    writer.name("gdpr_is_enabled")
    nullableBooleanAdapter.toJson(writer, value_._isGdprEnabled)
    writer.name("mts_server_domain")
    nullableStringAdapter.toJson(writer, value_._mtsServerDomain)
    writer.name("enable_appsflyer_debug_logging")
    nullableBooleanAdapter.toJson(writer, value_._enableAppsFlyerDebugLogging)
    writer.name("test_request_account_deletion")
    nullableBooleanAdapter.toJson(writer, value_._testRequestAccountDeletion)
    writer.endObject()
  }
}
