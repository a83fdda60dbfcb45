// Stand-in: a web-view type of the ad SDK, missing from the sources; written from the JavaScript bridge's (jsinterface/b.kt) calls.
package com.draratix.android.sdk.webview

/**
 * Receives the web view's JavaScript messages: a method name and its one string argument.
 */
interface d {
    fun b(method: String, argument: String?)
}
