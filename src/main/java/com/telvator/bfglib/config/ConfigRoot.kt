/*
 * Holds one optional section per feature, each mapped from a JSON key, and runs three passes over
 * them: filling absent sections with default-constructed instances, checking that the core section
 * exists and is valid, and merging a second root into this one. The merge works section by
 * section. An override section replaces a missing one outright; otherwise it goes to that
 * section's own applyOverrideValues. Sections absent from the override are left untouched.
 * Validation can only catch a missing core before the fill pass runs, because filling assigns a
 * new CoreConfig.
 */
package com.telvator.bfglib.config

import com.telvator.bfglib.cache.CacheObject
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.json.JSONException

//A simple  root object to hold a resource bundle containing a Core Config and
//all other possible feature configs

@JsonClass(generateAdapter = true)
data class ConfigRoot(
    @Json(name = "debugging") var debuggingConfig: DebuggingConfig?,
    @Json(name = "internal_sdk_debugging") var internalSDKDebuggingConfig: InternalSDKDebuggingConfig?,
    @Json(name = "tacklebox_marketing") var tackleboxMarketingConfig: TackleboxMarketingConfig?,
    @Json(name = "core") var coreConfig: CoreConfig?,
    @Json(name = "user_authentication") var userAuthenticationConfig: UserAuthenticationConfig?,
    @Json(name = "appsflyer") var appsFlyerConfig: AppsFlyerConfig?,
    @Json(name = "gdpr") var gdprConfig: GdprConfig?,
    @Json(name = "zendesk") var zendeskConfig: ZendeskConfig?
) : CacheObject {
    /**
     * Satisfies CacheObject by delegating to the internal fill pass, so code outside the module
     * reaches that pass only through this override.
     */
    override fun populateMissingValuesWithDefaults() {
        populateOmittedOptionalFieldsWithTheirDefaultValues()
    }

    /**
     * After this call every section property is non-null. Sections that are already set, even with
     * only some of their values present, are kept as they are; only null ones get a fresh default
     * instance.
     */
    internal fun populateOmittedOptionalFieldsWithTheirDefaultValues() {
        if (debuggingConfig == null) {
            debuggingConfig = DebuggingConfig()
        }

        if (internalSDKDebuggingConfig == null) {
            internalSDKDebuggingConfig = InternalSDKDebuggingConfig()
        }

        if (tackleboxMarketingConfig == null) {
            tackleboxMarketingConfig = TackleboxMarketingConfig()
        }

        if (coreConfig == null) {
            coreConfig = CoreConfig()
        }

        if (userAuthenticationConfig == null) {
            userAuthenticationConfig = UserAuthenticationConfig()
        }

        if (appsFlyerConfig == null) {
            appsFlyerConfig = AppsFlyerConfig()
        }

        if (gdprConfig == null) {
            gdprConfig = GdprConfig()
        }

        if (zendeskConfig == null) {
            zendeskConfig = ZendeskConfig()
        }
    }

    /**
     * Throws JSONException only when core is null; otherwise the core section's own validate
     * decides. No other section is checked here.
     */
    internal fun validateRequiredFields() {
        if (coreConfig == null) {
            throw JSONException("A \"core\" section is required in bfg_config.json but was not found")
        } else {
            // The ?. is needed because coreConfig is a var property, which Kotlin will not
            // smart-cast after the null check above.
            coreConfig?.validate()
        }
    }

    /**
     * For example, if this root has gdpr null and the override has a gdpr section, that override
     * object itself is assigned here by reference. If both roots have core, the override's core
     * values are merged into this root's existing CoreConfig instead.
     */
    internal fun applyOverrideValues(overrideRoot: ConfigRoot) {
        overrideRoot.debuggingConfig?.let {
            // Reading the property into a local lets Kotlin smart-cast it, and the null check and
            // the merge call then see one value; every section below repeats this pattern.
            val debuggingConfig = this.debuggingConfig
            if (debuggingConfig == null) {
                this.debuggingConfig = it
            } else {
                debuggingConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.internalSDKDebuggingConfig?.let {
            val internalSDKDebuggingConfig = this.internalSDKDebuggingConfig
            if (internalSDKDebuggingConfig == null) {
                this.internalSDKDebuggingConfig = it
            } else {
                internalSDKDebuggingConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.tackleboxMarketingConfig?.let {
            val tackleboxMarketingConfig = this.tackleboxMarketingConfig
            if (tackleboxMarketingConfig == null) {
                this.tackleboxMarketingConfig = it
            } else {
                tackleboxMarketingConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.coreConfig?.let {
            val coreConfig = this.coreConfig
            if (coreConfig == null) {
                this.coreConfig = it
            } else {
                coreConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.userAuthenticationConfig?.let {
            val userAuthenticationConfig = this.userAuthenticationConfig
            if (userAuthenticationConfig == null) {
                this.userAuthenticationConfig = it
            } else {
                userAuthenticationConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.appsFlyerConfig?.let {
            val appsFlyerConfig = this.appsFlyerConfig
            if (appsFlyerConfig == null) {
                this.appsFlyerConfig = it
            } else {
                appsFlyerConfig.applyOverrideValues(it)
            }
        }

        overrideRoot.gdprConfig?.let {
            val gdprConfig = this.gdprConfig
            if (gdprConfig == null) {
                this.gdprConfig = it
            } else {
                gdprConfig.applyOverrideValues(it)
            }
        }

        // Zendesk follows the same rule. A section that is null in overrideRoot never clears this
        // root's section, so an override can add or change values but cannot remove a section.
        overrideRoot.zendeskConfig?.let {
            val zendeskConfig = this.zendeskConfig
            if (zendeskConfig == null) {
                this.zendeskConfig = it
            } else {
                zendeskConfig.applyOverrideValues(it)
            }
        }
    }
}
