package com.draratix.android.sdk.webview

/**
 * The handler the JavaScript bridge is built with.
 */
interface k : d
