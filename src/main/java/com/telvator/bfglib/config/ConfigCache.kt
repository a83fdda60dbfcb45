package com.telvator.bfglib.config

import com.telvator.bfglib.cache.DiskCache

/**
 * The loaded config (root sections and rave settings) kept on disk between launches.
 */
class ConfigCache {
    private val configRootCache = DiskCache("configRootCache", ConfigRoot::class.java)
    private val raveSettingsCache = DiskCache("raveSettingsCache", RaveConfig::class.java)

    fun readConfigRootFromDisk(): ConfigRoot? = configRootCache.readFromDisk()

    fun writeConfigRootToDisk(configRoot: ConfigRoot) = configRootCache.writeToDisk(configRoot)

    fun readRaveSettingsFromDisk(): RaveConfig? = raveSettingsCache.readFromDisk()

    fun writeRaveSettingsToDisk(raveConfig: RaveConfig) = raveSettingsCache.writeToDisk(raveConfig)
}
