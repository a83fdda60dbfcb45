// Stand-in: a web-view type of the ad SDK, missing from the sources; written from the JavaScript bridge's (jsinterface/b.kt) calls.
package com.draratix.android.sdk.webview

/**
 * The handler the JavaScript bridge is built with.
 */
interface k : d
