/*
 * Loads the SDK configuration and serves it through a replaceable process-wide singleton. Data
 * comes either from the bundled config file or from an on-disk cache. On a fresh load, initialize
 * parses the file into a ConfigRoot and a RaveConfig, reads the optional override file, logs a
 * report, validates, fills defaults, merges overrides and caches the result. Otherwise it reads
 * the cache and reloads only the override file. Later, applyStartupSettings merges server startup
 * settings into the AppsFlyer and custom-events flags, letting override-file values win, and
 * rewrites the cache on change.
 */
package com.telvator.bfglib.config

import com.telvator.bfglib.bfgutils.DateUtils
import com.telvator.bfglib.bfgutils.LaunchStateTracker
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.startupsetting.StartupSettings
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class Config {

    companion object {
        private val TAG = Config::class.java.simpleName

        /**
         * Created eagerly, so getInstance never returns null; before initialize its configRoot is
         * null and every section accessor returns a default-constructed object.
         */
        private var instance = Config()

        fun getInstance(): Config {
            return instance
        }


        // TEST HOOKS
        internal fun resetAllLoadedConfiguration() {
            // A fresh instance has a null configRoot, so the next initialize on it performs a full
            // load again.
            instance = Config()
        }

        fun setInstance(mockInstance: Config) {
            instance = mockInstance
        }
    }

    private val cache: ConfigCache
    /**
     * Null until loaded; doubles as the "already loaded" flag checked by needToLoadData.
     */
    private var configRoot: ConfigRoot? = null
    /**
     * Parsed override file, kept after initialize so applyStartupSettings can check which values
     * it pins.
     */
    private var overrideRoot: ConfigRoot? = null
    private var overrideRaveConfig: RaveConfig? = null
    private var raveConfig: RaveConfig
    private var appsFlyerListener: AppsflyerConfigChangeListener? = null


    init {
        cache = ConfigCache()
        raveConfig = RaveConfig()
    }

    /**
     * Callers should run this before relying on the section accessors or applyStartupSettings,
     * since both read the parsed or cached data.
     */
    fun initialize(loader: ConfigFileLoader) {
        bfgLog.debug(TAG, "STARTUP: initialize called")
        val launchState = LaunchStateTracker.getLaunchState()

        // A second initialize on an instance that already holds data skips loading entirely and
        // only reinstalls it as the singleton.
        if (needToLoadData()) {
            // An upgrade forces a reparse, so a cache written from the previous bundled file is
            // replaced.
            if (!haveCachedData() || launchState == LaunchStateTracker.LaunchState.UPGRADE) {
                var configString = loader.getContentsOfEncryptedConfigFileAsString()
                // The encrypted file is preferred; the plain file is read only when it yields null
                // or an empty string.
                if (configString == null || configString.isEmpty()) {
                    configString = loader.getContentsOfConfigFileAsString()
                }
                loadFromConfigFile(configString)
                loadOverrideFile(loader)
                logJsonReport()
                // Order matters: validation precedes default filling so missing required fields
                // fail instead of being silently filled; overrides follow defaults so they win;
                // caching is last so the stored copy holds the merged result.
                validateRequiredFields()
                populateOmittedOptionalFieldsWithTheirDefaultValues()
                applyOverrides()
                writeToCache()
            } else {
                // The cache already holds values merged with overrides at write time, so overrides
                // are reloaded here but not reapplied.
                loadFromCache()
                loadOverrideFile(loader)
            }
        }

        instance = this
        bfgLog.debug(TAG, "STARTUP: initialize completed")
    }

    private fun haveCachedData(): Boolean {
        // Reads and parses the full cached root just to test presence; loadFromCache then reads it
        // again.
        return cache.readConfigRootFromDisk() != null
    }

    private fun loadFromCache() {
        bfgLog.debug(TAG, "Loading values from cache")
        configRoot = cache.readConfigRootFromDisk()
        val cachedRaveConfig = cache.readRaveSettingsFromDisk()
        // A missing rave cache falls back to an empty RaveConfig.
        raveConfig = cachedRaveConfig ?: RaveConfig()
    }

    private fun logJsonReport() {
        if (shouldLogReport()) {
            val reporter = JsonReporter()
            reporter.configRoot = configRoot
            reporter.overrideRoot = overrideRoot
            reporter.generateReportStrings().forEach {
                bfgLog.debug(TAG, it)
            }
        }
    }

    private fun shouldLogReport(): Boolean {
        // The override's raw field takes precedence, then the main file's value; with neither set,
        // no report is logged.
        var shouldLog = overrideRoot?.debuggingConfig?._logJsonReport

        if (shouldLog == null) {
            shouldLog = configRoot?.debuggingConfig?.logJsonReport
        }

        return shouldLog ?: false
    }

    private fun writeToCache() {
        val root = configRoot
        // Nothing is written while configRoot is null, so rave settings are never cached alone.
        if (root != null) {
            cache.writeConfigRootToDisk(root)
            cache.writeRaveSettingsToDisk(raveConfig)
        }
    }

    private fun loadFromConfigFile(fileContents: String) {
        if (fileContents.isEmpty()) {
            // Empty contents fail initialization with an IOException before any parsing.
            throw IOException("Couldn't load bfg_config.json file - required for Big Fish SDK initialization")
        }
        bfgLog.debug(TAG, "Loading values from bfg_config.json")

        configRoot = createConfigRootFromString(fileContents, ConfigFileLoader.getFilename())
        raveConfig = loadRaveSettingsFromString(fileContents, ConfigFileLoader.getFilename(), false)
    }

    private fun populateOmittedOptionalFieldsWithTheirDefaultValues() {
        configRoot?.populateOmittedOptionalFieldsWithTheirDefaultValues()
    }

    /**
     * Moshi's JsonEncodingException for malformed text is rethrown as a JSONException naming the
     * file with ".json" appended; a null result from fromJson is passed through and caught later
     * by validateRequiredFields for the main file.
     */
    private fun createConfigRootFromString(fileContents: String, filename: String): ConfigRoot? {
        try {
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(ConfigRoot::class.java)
            return adapter.fromJson(fileContents)
        } catch (e: JsonEncodingException) {
            throw JSONException("Could not read " + filename + ".json because it was malformed (invalid) JSON")
        }
    }

    /**
     * Copies each entry of the top-level "rave" object into a new RaveConfig; a missing "rave" key
     * makes get throw, which is fatal for the main file, while a "rave" value that is not an
     * object just yields an empty config.
     */
    private fun loadRaveSettingsFromString(fileContents: String, filename: String, isOverride: Boolean): RaveConfig {
        val newRaveConfig = RaveConfig()
        try {
            val jsonObject = JSONObject(fileContents)
            val raveSection = jsonObject.get("rave")
            if (raveSection is JSONObject) {
                val iterator: Iterator<String> = raveSection.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val entry = raveSection.get(key)

                    newRaveConfig.raveSettings.put(key, entry)
                }
            }
        } catch (e: Exception) {
            if (!isOverride) {
                throw JSONException("Exception parsing rave section from " + filename + ".json. Exception is " + e.toString())
            }
            // Else - if the override file has problems, we just silently use the file we already loaded for rave settings
        }

        return newRaveConfig
    }

    private fun loadOverrideFile(loader: ConfigFileLoader) {
        val overrideFileContents = loader.getContentsOfOverrideFileAsString()

        // A missing or empty override clears both override fields so values from a previous load
        // do not linger.
        if (overrideFileContents == null || overrideFileContents.isEmpty()) {
            overrideRoot = null
            overrideRaveConfig = null
            return
        }

        overrideRoot = createConfigRootFromString(overrideFileContents, ConfigFileLoader.getOverrideFilename())
        overrideRaveConfig = loadRaveSettingsFromString(overrideFileContents, ConfigFileLoader.getOverrideFilename(), true)
    }

    fun applyStartupSettings(startupSettings: StartupSettings) {
        // Both helpers are evaluated into vals first, so the core update runs even when AppsFlyer
        // changed, and the cache is written at most once.
        val appsflyerChanged = applyStartupSettingsToAppsflyerConfig(startupSettings)
        val coreChanged = applyStartupSettingsToCoreConfig(startupSettings)
        if (appsflyerChanged || coreChanged) {
            writeToCache()
        }
    }

    private fun applyStartupSettingsToAppsflyerConfig(startupSettings: StartupSettings): Boolean {
        val isEnabled = isAppsFlyerEnabled(startupSettings)
        val overrideValue = getAppsFlyerOverrideValue()
        val configValue = getAppsFlyerConfigValue()
        val finalValue = calculateFinalValue(configValue, isEnabled, overrideValue)
        // The listener fires only on an actual change of the effective value.
        if (finalValue != configValue) {
            setAppsFlyerEnabledValue(finalValue)
            appsFlyerListener?.onSettingsChanged()
            return true
        }

        return false
    }

    /**
     * Precedence is override, then network, then base; e.g. base true, network false, override
     * null gives false, while override true gives true.
     */
    private fun calculateFinalValue(baseValue: Boolean, networkValue: Boolean?, overrideValue: Boolean?): Boolean {
        return if (overrideValue == null) {
            networkValue ?: baseValue
        } else {
            overrideValue
        }
    }

    /**
     * Null when no vendor named "appsflyer" (case-insensitive) exists or it has no setting;
     * otherwise the result of DateUtils.isDateEnabled for its start and end.
     */
    private fun isAppsFlyerEnabled(startupSettings: StartupSettings): Boolean? {
        return startupSettings.vendors.find { it.vendor.equals("appsflyer", true) }
            ?.setting?.let {
                DateUtils().isDateEnabled(it.startDatetime, it.endDatetime)
            }
    }

    private fun getAppsFlyerOverrideValue() = this.overrideRoot?.appsFlyerConfig?._isEnabled

    /**
     * Goes through the accessor, so an unloaded config compares against a default AppsFlyerConfig.
     */
    private fun getAppsFlyerConfigValue() = this.appsFlyerConfig.isEnabled

    private fun setAppsFlyerEnabledValue(newValue: Boolean) {
        // Does nothing when configRoot or its AppsFlyer section is null.
        configRoot?.appsFlyerConfig?._isEnabled = newValue
    }

    private fun applyStartupSettingsToCoreConfig(settings: StartupSettings): Boolean {
        val customEventsEnabled = customEventsEnabled(settings)
        val overrideValue = getCustomEventsOverrideValue()
        val configValue = getCustomEventsConfigValue()
        val finalValue = calculateFinalValue(configValue, customEventsEnabled, overrideValue)
        if (finalValue != configValue) {
            configRoot?.coreConfig?._customEventsEnabled = finalValue
            return true
        }
        return false
    }

    private fun customEventsEnabled(settings: StartupSettings): Boolean? {
        // True only for exactly 100, e.g. 99 gives false; null when no percentage is present,
        // letting the base value stand.
        return settings.reportingPercentage?.equals(100)
    }

    private fun getCustomEventsOverrideValue() = overrideRoot?.coreConfig?._customEventsEnabled

    private fun getCustomEventsConfigValue() = this.coreConfig.customEventsEnabled

    private fun validateRequiredFields() {
        // Covers a file that parsed to null, such as the JSON literal null.
        if (configRoot == null) {
            throw JSONException("Could not parse the bfg_config.json file - no configuration was read")
        }

        configRoot?.validateRequiredFields()
        raveConfig.validate()
    }

    private fun applyOverrides() {
        val overrides = overrideRoot
        if (overrides != null) {
            configRoot?.applyOverrideValues(overrides)
        }
        val raveOverrides = overrideRaveConfig
        if (raveOverrides != null) {
            raveConfig.applyOverrideValues(raveOverrides)
        }
    }

    private fun needToLoadData(): Boolean {
        return configRoot == null
    }

    /**
     * Each section accessor below builds a new default object whenever the root or that section is
     * missing, so changes to such a fallback are not retained.
     */
    val debuggingConfig: DebuggingConfig
        get() = configRoot?.debuggingConfig ?: DebuggingConfig()

    val internalSDKDebuggingConfig: InternalSDKDebuggingConfig
        get() = configRoot?.internalSDKDebuggingConfig ?: InternalSDKDebuggingConfig()

    val tackleboxMarketingConfig: TackleboxMarketingConfig
        get() = configRoot?.tackleboxMarketingConfig ?: TackleboxMarketingConfig()

    val coreConfig: CoreConfig
        get() = configRoot?.coreConfig ?: CoreConfig()

    val userAuthenticationConfig: UserAuthenticationConfig
        get() = configRoot?.userAuthenticationConfig ?: UserAuthenticationConfig()

    val appsFlyerConfig: AppsFlyerConfig
        get() = configRoot?.appsFlyerConfig ?: AppsFlyerConfig()

    val gdprConfig: GdprConfig
        get() = configRoot?.gdprConfig ?: GdprConfig()

    val zendeskConfig: ZendeskConfig
        get() = configRoot?.zendeskConfig ?: ZendeskConfig()

    /**
     * Exposes the live map of the current RaveConfig; after a reload it points at the new object.
     */
    fun getRaveConfigSettings(): Map<String, Any?> = raveConfig.raveSettings

    /**
     * Only one listener is kept; setting another replaces the previous one.
     */
    fun setAppsFlyerConfigChangeListener(listener: AppsflyerConfigChangeListener) {
        appsFlyerListener = listener
    }
}
