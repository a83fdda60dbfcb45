/*
 * Lets page JavaScript call these methods through the WebView bridge; each one turns its arguments
 * into a single string and hands it, with a command name, to a.b.
 */
package com.draratix.android.sdk.jsinterface

import android.webkit.JavascriptInterface

import com.draratix.android.sdk.webview.d
import com.draratix.android.sdk.webview.k

import org.json.JSONObject

class b(onJSMessageHandler: k) {

    /**
     * Holds the constructor's handler as type d, which compiles only if k is a d.
     */
    @JvmField
    val a: d = onJSMessageHandler

    @JavascriptInterface
    fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        // Both values become JSON strings, for example true becomes "true", and forceOrientation
        // goes under the key forceOrientationChange.
        a.b("setOrientationProperties", JSONObject(mapOf("allowOrientationChange" to allowOrientationChange.toString(),"forceOrientationChange" to forceOrientation)).toString())
    }

    @JavascriptInterface
    fun useCustomClose(useCustomClose: Boolean) {
        a.b("useCustomClose", useCustomClose.toString())
    }

    @JavascriptInterface
    fun open(url: String) {
        a.b("open", url)
    }

    @JavascriptInterface
    fun close() {
        // Sends null because close carries no argument.
        a.b("close", null)
    }

    @JavascriptInterface
    fun storePicture(uri: String) {
        a.b("storePicture", uri)
    }

    @JavascriptInterface
    fun createCalendarEvent(params: String) {
        a.b("createCalendarEvent", params)
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        a.b("playVideo", url)
    }

}
