package com.telvator.bfglib.config

/**
 * Told when startup settings change the AppsFlyer section.
 */
interface AppsflyerConfigChangeListener {
    fun onSettingsChanged()
}
