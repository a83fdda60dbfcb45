package com.telvator.bfglib.bfgreporting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The play session last started, kept on disk so its end can be reported on the next launch if
 * the process died before reporting it.
 */
@JsonClass(generateAdapter = true)
data class Session(
    @Json(name = "session_start") var sessionStart: Long,
    @Json(name = "session_end") var sessionEnd: Long,
    @Json(name = "session_end_type") var sessionEndType: String,
    @Json(name = "session_id") var sessionId: String,
    @Json(name = "session_recorded") var eventReported: Boolean
)
