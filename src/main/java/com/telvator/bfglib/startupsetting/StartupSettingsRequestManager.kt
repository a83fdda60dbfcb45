package com.telvator.bfglib.startupsetting

import com.android.volley.Request
import com.android.volley.Response
import com.telvator.bfglib.bfgNotificationUI
import com.telvator.bfglib.bfgnetworking.MockableStringRequest
import com.telvator.bfglib.bfgnetworking.bfgVolley
import com.telvator.bfglib.bfgpurchase.bfgVerification
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.config.Config
import com.telvator.bfglib.wrappers.UtilsWrapper
import com.google.gson.Gson

/**
 * Retrieves startup settings from the configured mobile toolset server and distributes the response to the appropriate
 * sub-SDKs.
 */
class StartupSettingsRequestManager(private val volley: bfgVolley) {
    private val TAG = "StartupSettingsRequestManager"

    /**
     * Requests startup settings from the configured mobile toolset server and processes the response.
     */
    fun requestStartupSettingsAndProcessResult() {
        // Replace the keywords in the URL with the correct information
        val debugServer = Config.getInstance().internalSDKDebuggingConfig.mtsServerDomain
        // The debug domain setting is passed with the production default; replaceURLKeywords picks
        // the server and fills the VAR_ placeholders for language, bundle id and app version.
        val serverURL = UtilsWrapper.instance.replaceURLKeywords(
            debugServer,
            "https://mts.example",
            "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION"
        )

        // Send the request
        val request  = MockableStringRequest(
                Request.Method.GET, serverURL,
                Response.Listener { response: String -> processResponseString(response) },
                Response.ErrorListener { bfgLog.e(TAG, "Error retrieving startup settings from server") }
        )
        // The request runs asynchronously, so this returns before any settings are applied; a
        // failed request only logs and leaves the current config untouched.
        volley.addToRequestQueue(request)
    }

    /**
     * Handles the server's response. On success, server sends valid JSON that we will convert into a startup settings
     * object to pass to the sub-SDKs.
     * @param response String response from the server, in the form of valid JSON.
     */
    private fun processResponseString(response: String) {
        val startupSettings = convertStringToStartupSettings(response)
        // Gson can return null for empty input and can leave non-null Kotlin fields unset, so
        // jsonIsValid must pass before any value reaches the sub-SDKs.
        if (startupSettings != null && startupSettings.jsonIsValid()) {
            distributeResponseValues(startupSettings)
        }
        else {
            // The full response body is logged so a malformed payload can be inspected.
            bfgLog.e(TAG, "Error converting server response to valid startupSettings object: $response")
        }
    }

    /**
     * Converts Json string into a [StartupSettings] object.
     * @param response string that may represent Json.
     * @return a [StartupSettings] object if the string represents valid Json and the conversion was successful, else null
     */
    private fun convertStringToStartupSettings(response: String): StartupSettings? {
        // Any parse failure, including malformed JSON, becomes null so the caller takes the
        // error-logging path instead of crashing the response listener.
        return try {
            val gson = Gson()
            return gson.fromJson(response, StartupSettings::class.java)
        } catch (e: Exception) {
            bfgLog.e(TAG, "Error connecting to startup: $e")
            null
        }
    }

    /**
     * Passes response values to the Config, Notifications, and Verification sub-SDKs.
     * @param startupSettings object that will communicate desired values to each sub-SDK.
     */
    private fun distributeResponseValues(startupSettings: StartupSettings) {
        // Config is applied first; notifications and the verification mode are only touched when
        // the payload carries them, so an empty list or absent override keeps existing state.
        Config.getInstance().applyStartupSettings(startupSettings)
        if (startupSettings.notifications.isNotEmpty()) {
            bfgNotificationUI.sharedInstance().addNewNotifications(startupSettings.notifications)
        }
        startupSettings.vModeOverride?.let { vModeOverride ->
            bfgVerification.setVMode(vModeOverride)
        }
    }
}
