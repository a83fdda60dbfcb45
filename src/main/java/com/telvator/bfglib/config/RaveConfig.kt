package com.telvator.bfglib.config

import com.squareup.moshi.JsonClass
import org.json.JSONException

/**
 * The "rave" section: the social SDK's settings, kept as given.
 */
@JsonClass(generateAdapter = true)
class RaveConfig {
    var raveSettings: MutableMap<String, Any> = HashMap()

    @Throws(JSONException::class)
    fun validate() {
        if (raveSettings.isEmpty()) {
            throw JSONException("The \"rave\" section of bfg_config.json has no settings")
        }
    }

    /** Each key of the override replaces the key here. */
    fun applyOverrideValues(raveOverride: RaveConfig) {
        raveSettings.putAll(raveOverride.raveSettings)
    }
}
