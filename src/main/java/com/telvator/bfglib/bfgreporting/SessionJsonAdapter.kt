/*
 * Converts a Session to and from a JSON object whose five keys each hold one field; eventReported
 * is stored under session_recorded. The Long, String and Boolean adapters come from the given
 * Moshi instance. fromJson gathers each field into a nullable local and builds the Session only
 * after the object closes. It throws if any key is missing or holds JSON null. toJson always
 * writes all five keys in a fixed order.
 */
package com.telvator.bfglib.bfgreporting

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [Session] objects, typically loaded from a [Moshi] instance.
 */
public class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
  /**
   * selectName returns a key's position in this list, so this order must match branches 0 to 4 in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session_start",
      "session_end",
      "session_end_type",
      "session_id",
      "session_recorded")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "sessionStart")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionEndType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "eventReported")

  /**
   * The capacity 29 is the exact length of "GeneratedJsonAdapter(Session)".
   */
  public override fun toString(): String = buildString(29) {
    append("GeneratedJsonAdapter(").append("Session").append(')')
  }

  public override fun fromJson(reader: JsonReader): Session {
    // Locals stay null until their key is read; a key that appears twice keeps its last value.
    var sessionStart: Long? = null
    var sessionEnd: Long? = null
    var sessionEndType: String? = null
    var sessionId: String? = null
    var eventReported: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Both the name and its value must be skipped to leave the reader at the next key.
          reader.skipName()
          reader.skipValue()
        }

        // An explicit JSON null throws at once and names both the Kotlin property and the JSON
        // key.
        0 -> sessionStart = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionStart", "session_start", reader)

        1 -> sessionEnd = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionEnd", "session_end", reader)

        2 -> sessionEndType = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionEndType", "session_end_type", reader)

        3 -> sessionId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionId", "session_id", reader)

        4 -> eventReported = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("eventReported", "session_recorded", reader)
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, which throws missingProperty here instead
    // of building a partial Session.
    return Session(
        sessionStart = sessionStart ?: throw Util.missingProperty("sessionStart", "session_start",
            reader),
        sessionEnd = sessionEnd ?: throw Util.missingProperty("sessionEnd", "session_end", reader),
        sessionEndType = sessionEndType ?: throw Util.missingProperty("sessionEndType",
            "session_end_type", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
        eventReported = eventReported ?: throw Util.missingProperty("eventReported",
            "session_recorded", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: Session?) {
    // A null value is rejected here; nullable writes need the nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_start")
    longAdapter.toJson(writer, value_.sessionStart)
    writer.name("session_end")
    longAdapter.toJson(writer, value_.sessionEnd)
    writer.name("session_end_type")
    stringAdapter.toJson(writer, value_.sessionEndType)
    writer.name("session_id")
    stringAdapter.toJson(writer, value_.sessionId)
    // The flag goes out under session_recorded, the key that fromJson reads back into
    // eventReported.
    writer.name("session_recorded")
    booleanAdapter.toJson(writer, value_.eventReported)
    writer.endObject()
  }
}
