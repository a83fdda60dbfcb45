package com.telvator.bfglib.startupsetting

/**
 * The startup settings service's answer (read with Gson): vendor switches with their date
 * windows, the reporting percentage, in-app notifications and the verification mode override.
 */
class StartupSettings(
    val vendors: List<Vendor>,
    val reportingPercentage: Int?,
    val notifications: List<Map<String, Any>>,
    val vModeOverride: Int?
) {
    class Vendor(val vendor: String, val setting: Setting?)

    class Setting(val startDatetime: String?, val endDatetime: String?)

    /** Gson fills fields without Kotlin's null checks; the lists and vendor names must be there. */
    fun jsonIsValid(): Boolean {
        @Suppress("SENSELESS_COMPARISON")
        return vendors != null && notifications != null && vendors.all { it != null && it.vendor != null }
    }
}
