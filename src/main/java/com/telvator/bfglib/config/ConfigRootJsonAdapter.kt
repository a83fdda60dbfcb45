/*
 * Converts ConfigRoot to and from JSON with Moshi, using one nested adapter per section obtained
 * from the Moshi instance at construction. Reading walks the object's keys once, matches each key
 * by index against the options table and hands its value to that section's adapter. Unknown keys
 * are skipped, and keys never seen stay null. Writing names all eight keys in a fixed order and
 * passes each section, null or not, to its adapter. Defaults and required-field checks are left to
 * ConfigRoot's own methods.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A `JsonAdapter` for [ConfigRoot].
 *
 * @see ConfigRoot
 */
public class ConfigRootJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigRoot>() {
  /**
   * The index order here must match the when branches in fromJson, from 0 for debugging through 7
   * for zendesk. Reordering one without the other would route a section's value into the wrong
   * property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("debugging",
      "internal_sdk_debugging", "tacklebox_marketing", "core", "user_authentication", "appsflyer",
      "gdpr", "zendesk")

  /**
   * Passing emptySet() means no JSON qualifier annotations apply when Moshi looks up this
   * section's adapter; the same holds for every section adapter below.
   */
  private val nullableDebuggingConfigAdapter: JsonAdapter<DebuggingConfig?> =
      moshi.adapter(DebuggingConfig::class.java, emptySet(), "debuggingConfig")

  private val nullableInternalSDKDebuggingConfigAdapter: JsonAdapter<InternalSDKDebuggingConfig?>
      = moshi.adapter(InternalSDKDebuggingConfig::class.java, emptySet(),
      "internalSDKDebuggingConfig")

  private val nullableTackleboxMarketingConfigAdapter: JsonAdapter<TackleboxMarketingConfig?> =
      moshi.adapter(TackleboxMarketingConfig::class.java, emptySet(), "tackleboxMarketingConfig")

  private val nullableCoreConfigAdapter: JsonAdapter<CoreConfig?> =
      moshi.adapter(CoreConfig::class.java, emptySet(), "coreConfig")

  private val nullableUserAuthenticationConfigAdapter: JsonAdapter<UserAuthenticationConfig?> =
      moshi.adapter(UserAuthenticationConfig::class.java, emptySet(), "userAuthenticationConfig")

  private val nullableAppsFlyerConfigAdapter: JsonAdapter<AppsFlyerConfig?> =
      moshi.adapter(AppsFlyerConfig::class.java, emptySet(), "appsFlyerConfig")

  private val nullableGdprConfigAdapter: JsonAdapter<GdprConfig?> =
      moshi.adapter(GdprConfig::class.java, emptySet(), "gdprConfig")

  private val nullableZendeskConfigAdapter: JsonAdapter<ZendeskConfig?> =
      moshi.adapter(ZendeskConfig::class.java, emptySet(), "zendeskConfig")

  /**
   * Builds a fixed label naming ConfigRoot, shown when the adapter is printed.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ConfigRoot").append(')')
  }

  /**
   * Each matched key just reassigns its local, so a duplicate key overwrites: if "core" appears
   * twice, the second value wins.
   */
  override fun fromJson(reader: JsonReader): ConfigRoot {
    var debuggingConfig: DebuggingConfig? = null
    var internalSDKDebuggingConfig: InternalSDKDebuggingConfig? = null
    var tackleboxMarketingConfig: TackleboxMarketingConfig? = null
    var coreConfig: CoreConfig? = null
    var userAuthenticationConfig: UserAuthenticationConfig? = null
    var appsFlyerConfig: AppsFlyerConfig? = null
    var gdprConfig: GdprConfig? = null
    var zendeskConfig: ZendeskConfig? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matched key's index in options, or -1 when the key is not in the
      // table.
      when (reader.selectName(options)) {
        0 -> debuggingConfig = nullableDebuggingConfigAdapter.fromJson(reader)
        1 -> internalSDKDebuggingConfig = nullableInternalSDKDebuggingConfigAdapter.fromJson(reader)
        2 -> tackleboxMarketingConfig = nullableTackleboxMarketingConfigAdapter.fromJson(reader)
        3 -> coreConfig = nullableCoreConfigAdapter.fromJson(reader)
        4 -> userAuthenticationConfig = nullableUserAuthenticationConfigAdapter.fromJson(reader)
        5 -> appsFlyerConfig = nullableAppsFlyerConfigAdapter.fromJson(reader)
        6 -> gdprConfig = nullableGdprConfigAdapter.fromJson(reader)
        7 -> zendeskConfig = nullableZendeskConfigAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader positioned on the next key, so
          // extra sections in the file do not fail parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No missing-key check happens here. Absent sections, core included, are passed as null and
    // are only rejected later by validateRequiredFields.
    return ConfigRoot(
        debuggingConfig = debuggingConfig,
        internalSDKDebuggingConfig = internalSDKDebuggingConfig,
        tackleboxMarketingConfig = tackleboxMarketingConfig,
        coreConfig = coreConfig,
        userAuthenticationConfig = userAuthenticationConfig,
        appsFlyerConfig = appsFlyerConfig,
        gdprConfig = gdprConfig,
        zendeskConfig = zendeskConfig
    )
  }

  /**
   * A null root is rejected with NullPointerException; to write a nullable ConfigRoot, callers
   * need the nullSafe wrapper the message names.
   */
  override fun toJson(writer: JsonWriter, value_: ConfigRoot?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Each key name is written unconditionally and its section value goes to that section's
    // adapter. The output order follows these calls, and fromJson does not depend on key order.
    writer.name("debugging")
    nullableDebuggingConfigAdapter.toJson(writer, value_.debuggingConfig)
    writer.name("internal_sdk_debugging")
    nullableInternalSDKDebuggingConfigAdapter.toJson(writer, value_.internalSDKDebuggingConfig)
    writer.name("tacklebox_marketing")
    nullableTackleboxMarketingConfigAdapter.toJson(writer, value_.tackleboxMarketingConfig)
    writer.name("core")
    nullableCoreConfigAdapter.toJson(writer, value_.coreConfig)
    writer.name("user_authentication")
    nullableUserAuthenticationConfigAdapter.toJson(writer, value_.userAuthenticationConfig)
    writer.name("appsflyer")
    nullableAppsFlyerConfigAdapter.toJson(writer, value_.appsFlyerConfig)
    writer.name("gdpr")
    nullableGdprConfigAdapter.toJson(writer, value_.gdprConfig)
    writer.name("zendesk")
    nullableZendeskConfigAdapter.toJson(writer, value_.zendeskConfig)
    // Closes the object opened by beginObject after all eight name and value pairs.
    writer.endObject()
  }
}
