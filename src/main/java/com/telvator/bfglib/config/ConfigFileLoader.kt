package com.telvator.bfglib.config

import com.telvator.bfglib.wrappers.UtilsWrapper

/**
 * Reads the SDK's config files from the app's assets: bfg_config.json (or its encrypted copy)
 * and the optional bfg_config_override.json.
 */
open class ConfigFileLoader {
    companion object {
        private const val FILENAME = "bfg_config"
        private const val OVERRIDE_FILENAME = "bfg_config_override"

        @JvmStatic
        fun getFilename(): String = FILENAME

        @JvmStatic
        fun getOverrideFilename(): String = OVERRIDE_FILENAME
    }

    open fun getContentsOfEncryptedConfigFileAsString(): String? {
        return UtilsWrapper.instance.getEncryptedFileContentsAsString("$FILENAME.json")
    }

    /** The plain config file; empty when there is none. */
    open fun getContentsOfConfigFileAsString(): String {
        return UtilsWrapper.instance.getFileContentsAsString("$FILENAME.json") ?: ""
    }

    open fun getContentsOfOverrideFileAsString(): String? {
        return UtilsWrapper.instance.getFileContentsAsString("$OVERRIDE_FILENAME.json")
    }
}
