package com.telvator.bfglib.config

import org.json.JSONException

/**
 * A config section with required fields.
 */
abstract class ConfigValidator {
    @Throws(JSONException::class)
    abstract fun validate()

    @Throws(JSONException::class)
    fun throwExceptionForMissingRequiredField(field: String, section: String) {
        throw JSONException("\"$field\" is required in the \"$section\" section of bfg_config.json but was not found")
    }
}
