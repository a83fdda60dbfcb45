/*
 * Builds a readable, line-by-line report of how a parsed config tree was read. For each known
 * section and key, it says whether the JSON supplied a value or a default was used, and whether a
 * second tree overrides it. Callers set configRoot, optionally set overrideRoot, and then call
 * generateReportStrings. That method runs the private per-section builders in a fixed order
 * between heading lines. Each builder falls back to a newly built section object when its section
 * is absent, then passes every key through a createReportingLine overload, which picks found or
 * missing and adds the override suffix.
 */
package com.telvator.bfglib.config

class JsonReporter {
    companion object {
        const val WARNING = "Warning"
        const val NO_DATA_AVAILABLE = "No data available for parsing JSON report"
    }

    /**
     * Tree being described; while it is null, the report is only the single NO_DATA_AVAILABLE
     * line.
     */
    var configRoot : ConfigRoot? = null
    /**
     * Optional second tree; only its underscore fields are read, so a key gets an override suffix
     * only when this tree held a non-null value for it.
     */
    var overrideRoot : ConfigRoot? = null

    fun generateReportStrings() : List<String> {
        // Copied to a local so the null check below smart-casts, which a mutable property does not
        // allow.
        val localConfigRoot =  configRoot
        val reportList = ArrayList<String>()

        if(localConfigRoot != null) {
            // Three fixed heading lines open the report and one closing line ends it; all section
            // output goes between them.
            reportList.add("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            reportList.add("║ bfg_config.json Parsing Report")
            reportList.add("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            // The call order here is the section order of the report; each builder returns its own
            // lines, starting with a warning line when its section was absent.
            reportList.addAll(createDebuggingList(localConfigRoot))
            reportList.addAll(createInternalSDKDebuggingList(localConfigRoot))
            reportList.addAll(createTackleboxMarketingList(localConfigRoot))
            reportList.addAll(createCoreList(localConfigRoot))
            reportList.addAll(createUserAuthenticationList(localConfigRoot))
            reportList.addAll(createAppsFlyerList(localConfigRoot))
            reportList.addAll(createGdprList(localConfigRoot))
            reportList.addAll(createZendeskList(localConfigRoot))
            reportList.add("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        } else {
            reportList.add(NO_DATA_AVAILABLE)
        }
        return reportList
    }

    /**
     * A null override gives an empty suffix, so the line ends right after its value; otherwise the
     * suffix reads, for example, " OVERRIDDEN BY true".
     */
    fun appendOverride(value: String?) : String {
        return when {
            value != null -> {
                " OVERRIDDEN BY " + value
            }
            else -> {
                ""
            }
        }
    }

    fun appendOverride(value: Boolean?) : String {
        return when {
            value != null -> {
                " OVERRIDDEN BY " + value
            }
            else -> {
                ""
            }
        }
    }

    /**
     * The list form prints the list through its toString, e.g. " OVERRIDDEN BY [a, b]".
     */
    fun <T> appendOverride(value: List<T>?) : String {
        return when {
            value != null -> {
                " OVERRIDDEN BY " + value
            }
            else -> {
                ""
            }
        }
    }

    /**
     * The Boolean form leaves out the VALUE: label, giving e.g. "gdpr" : "use_sample_policies"
     * FOUND true after the leading bar.
     */
    fun found(section : String, parameterName : String, value : Boolean) : String{
        return "║ \"$section\" : \"$parameterName\" FOUND " + value
    }

    fun found(section : String, parameterName : String, value : String) : String{
        return "║ \"$section\" : \"$parameterName\" FOUND VALUE: $value"
    }

    fun <T> found(section : String, parameterName : String, value : List<T>) : String{
        return "║ \"$section\" : \"$parameterName\" FOUND VALUE: $value"
    }

    fun missing(section : String, parameterName : String, value : Boolean) : String{
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: $value"
    }

    fun missing(section : String, parameterName : String, value : String) : String{
        // An empty default is written out as the words empty string, so the line does not end in a
        // bare colon.
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: ${if (value == "") "empty string" else value}"
    }

    fun <T> missing(section : String, parameterName : String, value : List<T>) : String {
        return "║ \"$section\" : \"$parameterName\" MISSING - DEFAULT VALUE: ${if (value.isEmpty()) "[]" else value}"
    }

    /**
     * Section-level warning, added before that section's key lines when the whole object was
     * absent from the parsed tree.
     */
    fun missing(section : String) : String{
        return "║ ${WARNING}: \"$section\" MISSING - CREATING DEFAULTS "
    }

    private fun createDebuggingList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()

        // An absent section falls back to a new default object and records the warning first; the
        // key lines below then report from that object, so its defaults are the values shown.
        val debugging = localConfigRoot.debuggingConfig ?: DebuggingConfig().also {
            reportList.add(missing("debugging"))
        }

        val localOverrideRoot = overrideRoot
        // The override section may be missing, or the override tree may be unset; the safe call
        // then gives null and no suffix is added.
        val override = localOverrideRoot?.debuggingConfig

        // The underscore field tells whether the JSON held the key; the plain property gives the
        // default printed when it did not.
        reportList.add(createReportingLine("debugging", "log_json_report", debugging._logJsonReport, debugging.logJsonReport, override?._logJsonReport))

        return reportList
    }

    private fun createInternalSDKDebuggingList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()
        val internalSDKDebugging = localConfigRoot.internalSDKDebuggingConfig ?: InternalSDKDebuggingConfig().also {
            reportList.add(missing("internal_sdk_debugging"))
        }
        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.internalSDKDebuggingConfig

        // Within a section, lines appear in the order the keys are listed here.
        reportList.addAll(listOf(
            createReportingLine("internal_sdk_debugging", "gdpr_is_enabled", internalSDKDebugging._isGdprEnabled, internalSDKDebugging.isGdprEnabled, override?._isGdprEnabled),
            createReportingLine("internal_sdk_debugging", "mts_server_domain", internalSDKDebugging._mtsServerDomain, internalSDKDebugging.mtsServerDomain, override?._mtsServerDomain),
            createReportingLine("internal_sdk_debugging", "enable_appsflyer_debug_logging", internalSDKDebugging._enableAppsFlyerDebugLogging, internalSDKDebugging.enableAppsFlyerDebugLogging, override?._enableAppsFlyerDebugLogging)))
        return reportList
    }

    private fun createTackleboxMarketingList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()

        val tackleboxMarketing = localConfigRoot.tackleboxMarketingConfig ?: TackleboxMarketingConfig().also {
            reportList.add(missing("tacklebox_marketing"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.tackleboxMarketingConfig

        reportList.addAll(listOf(
            createReportingLine("tacklebox_marketing", "game_service_identifier", tackleboxMarketing._gameServiceIdentifier, tackleboxMarketing.gameServiceIdentifier, override?._gameServiceIdentifier)))
        return reportList
    }

    private fun createCoreList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()
        val core = localConfigRoot.coreConfig ?: CoreConfig().also {
            reportList.add(missing("core"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.coreConfig

        // Each call picks its overload from the field type, so Boolean and String keys are
        // formatted differently (FOUND true versus FOUND VALUE: text).
        reportList.addAll(listOf(
            createReportingLine("core", "custom_events_enabled", core._customEventsEnabled, core.customEventsEnabled, override?._customEventsEnabled),
            createReportingLine("core", "app_name", core._appName, core.appName, override?._appName),
            createReportingLine("core", "app_store", core._appStore, core.appStore, override?._appStore)))
        return reportList
    }

    private fun createUserAuthenticationList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()
        val userAuthentication = localConfigRoot.userAuthenticationConfig ?: UserAuthenticationConfig().also {
            reportList.add(missing("user_authentication"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.userAuthenticationConfig

        reportList.addAll(listOf(
            createReportingLine("user_authentication", "welcome_toast_enabled", userAuthentication._welcomeEnabled, userAuthentication.welcomeEnabled, override?._welcomeEnabled),
            createReportingLine("user_authentication", "rave_adk_enabled", userAuthentication._raveAdkEnabled, userAuthentication.raveAdkEnabled, override?._raveAdkEnabled)))
        return reportList
    }

    private fun createAppsFlyerList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()

        val appsFlyer = localConfigRoot.appsFlyerConfig ?: AppsFlyerConfig().also {
            reportList.add(missing("appsflyer"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.appsFlyerConfig

        // Both lines are built first and then added, so is_enabled always comes before
        // click_domains.
        val appsflyerIsEnabledLine = createReportingLine("appsflyer", "is_enabled", appsFlyer._isEnabled, appsFlyer.isEnabled, override?._isEnabled)
        val clickDomainsLine = createReportingLine("appsflyer", "click_domains", appsFlyer._clickDomains, appsFlyer.clickDomains, override?._clickDomains)

        reportList.add(appsflyerIsEnabledLine)
        reportList.add(clickDomainsLine)

        return reportList
    }

    private fun createGdprList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()
        val gdpr = localConfigRoot.gdprConfig ?: GdprConfig().also {
            reportList.add(missing("gdpr"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.gdprConfig

        // Single-key section: at most two lines, a warning when the section was absent and then
        // this key's line.
        reportList.add(createReportingLine("gdpr", "use_sample_policies", gdpr._useSamplePolicies, gdpr.useSamplePolicies, override?._useSamplePolicies))
        return reportList
    }

    private fun createZendeskList(localConfigRoot : ConfigRoot) : List<String> {
        val reportList = ArrayList<String>()

        val zendesk = localConfigRoot.zendeskConfig ?: ZendeskConfig().also {
            reportList.add(missing("zendesk"))
        }

        val localOverrideRoot = overrideRoot
        val override = localOverrideRoot?.zendeskConfig

        // A URL or identifier stored as an empty string still counts as found, because only null
        // falls through to the missing path.
        reportList.addAll(listOf(
            createReportingLine("zendesk", "is_enabled", zendesk._isEnabled, zendesk.isEnabled, override?._isEnabled),
            createReportingLine("zendesk", "zendesk_url", zendesk._zendeskUrl, zendesk.zendeskUrl, override?._zendeskUrl),
            createReportingLine("zendesk", "zendesk_app_identifier", zendesk._zendeskAppID, zendesk.zendeskAppID, override?._zendeskAppID)))
        return reportList
    }

    /**
     * Worked example: value null, defaultValue false, overrideValue true gives ... MISSING -
     * DEFAULT VALUE: false OVERRIDDEN BY true; value true with no override gives ... FOUND true.
     */
    private fun createReportingLine(section : String, parameterName : String,  value : Boolean?, defaultValue : Boolean, overrideValue : Boolean?) : String {
        var reportingLine : String

        reportingLine = if(value != null){
            found(section, parameterName, value)
        } else {
            missing(section, parameterName, defaultValue)
            }

        reportingLine += appendOverride(overrideValue)
        return reportingLine
    }
    private fun createReportingLine(section : String, parameterName : String,  value : String?, defaultValue : String, overrideValue : String?) : String {
        var reportingLine : String

        // A non-null value, even an empty one, is reported as found; only null selects the
        // default.
        reportingLine = if(value != null){
            found(section, parameterName, value)
        } else {
            missing(section, parameterName, defaultValue)
        }

        reportingLine += appendOverride(overrideValue)
        return reportingLine
    }

    /**
     * Lists are turned into strings before found or missing is called, so the String overloads
     * format them; an empty default therefore prints as [] through toString, not as the
     * empty-string wording.
     */
    private fun <T> createReportingLine(section : String, parameterName : String,  value : List<T>?, defaultValue : List<T>, overrideValue : List<T>?) : String {
        var reportingLine : String

        reportingLine = if(value != null){
            found(section, parameterName, value.toString())
        } else {
            missing(section, parameterName, defaultValue.toString())
        }

        // The override suffix still receives the list itself, so it prints through the list
        // overload.
        reportingLine += appendOverride(overrideValue)
        return reportingLine
    }
}
