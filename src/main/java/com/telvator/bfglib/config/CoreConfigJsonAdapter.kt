/*
 * Converts CoreConfig to and from JSON with Moshi, passing the four keys through shared nullable
 * String and Boolean adapters. fromJson records the keys it meets in a bit mask. When all four
 * appear, it calls the primary constructor. Otherwise it calls Kotlin's defaults constructor
 * through reflection, looked up once and cached in constructorRef. toJson writes every key in a
 * fixed order and refuses a null CoreConfig.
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
class CoreConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CoreConfig>() {
    /**
     * Each name's position here is the index that selectName returns, so the when branches below
     * must keep this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("app_name",
            "app_store",
            "custom_events_enabled",
            "user_id_required_for_event_logging")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "_appName")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "_customEventsEnabled")

    @Volatile
    private var constructorRef: Constructor<CoreConfig>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("CoreConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): CoreConfig {
        var _appName: String? = null
        var _appStore: String? = null
        var _customEventsEnabled: Boolean? = null
        var _userIdRequiredForEventLogging: Boolean? = null
        // Starts with every bit set, and reading key n clears bit n. All four keys present gives
        // -16, and reading only app_name gives -2.
        var mask = -1

        reader.beginObject()
        // A repeated key overwrites its earlier value, and clearing its bit again changes nothing.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    _appName = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    _appStore = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    _customEventsEnabled = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    _userIdRequiredForEventLogging = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                -1 -> {
                    // Keys not in options are dropped together with their whole value, nested
                    // objects included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (mask == -16) {
            return CoreConfig(_appName, _appStore, _customEventsEnabled, _userIdRequiredForEventLogging)
        }

        // Two threads racing here may each look up the constructor, and either result may be the
        // one stored.
        val localConstructor: Constructor<CoreConfig> = this.constructorRef ?:
                CoreConfig::class.java.getDeclaredConstructor(String::class.java,
                String::class.java,
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }

        // Bits still set tell the defaults constructor which parameters take their default of
        // null. The trailing null fills the marker parameter.
        return localConstructor.newInstance(_appName, _appStore, _customEventsEnabled,
                _userIdRequiredForEventLogging, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: CoreConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("app_name")
        nullableStringAdapter.toJson(writer, value_._appName)
        writer.name("app_store")
        nullableStringAdapter.toJson(writer, value_._appStore)
        writer.name("custom_events_enabled")
        nullableBooleanAdapter.toJson(writer, value_._customEventsEnabled)
        writer.name("user_id_required_for_event_logging")
        nullableBooleanAdapter.toJson(writer, value_._userIdRequiredForEventLogging)
        writer.endObject()
    }
}
