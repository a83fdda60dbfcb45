/*
 * Classifies the current launch by comparing the app version code stored in bfgSettings with the
 * running one, and caches the result for the process.
 */
package com.telvator.bfglib.bfgutils

import com.telvator.bfglib.bfgSettings

object LaunchStateTracker {

    private const val APP_VERSION_KEY = "app_version"
    private var currentLaunchState = LaunchState.UNDETERMINED

    enum class LaunchState {
        FIRST_LAUNCH, //means pure install
        UPGRADE,
        NORMAL_LAUNCH,
        UNDETERMINED
    }

    /**
     * A stored "41" with a running "42" gives UPGRADE and stores "42", while an equal or lower
     * version gives NORMAL_LAUNCH without writing anything. If a version was stored but the
     * running one is null, the state stays UNDETERMINED and is worked out again on the next call.
     */
    fun getLaunchState() : LaunchState {
        if (currentLaunchState != LaunchState.UNDETERMINED) {
            return currentLaunchState
        }

        val previousVersion = getAppVersion()
        val currentVersion = bfgUtils.getAppVersionCode()
        if (previousVersion == null) {
            currentLaunchState = LaunchState.FIRST_LAUNCH
            currentVersion?.also {
                setAppVersion(currentVersion) }
        } else {
            currentVersion?.also {
                currentLaunchState = if (previousVersion.toInt() < currentVersion.toInt()) {
                    setAppVersion(currentVersion)
                    LaunchState.UPGRADE
                } else {
                    LaunchState.NORMAL_LAUNCH
                }
            }
        }
        return currentLaunchState
    }

    /**
     * Once this is called, later getLaunchState calls return NORMAL_LAUNCH for the rest of the
     * process, because the cached state is no longer UNDETERMINED.
     */
    fun firstLaunchEnded() {
        //call this when first launch is completed
        currentLaunchState = LaunchState.NORMAL_LAUNCH
    }

    private fun getAppVersion() : String? {
        return bfgSettings.getString(APP_VERSION_KEY, null)
    }

    private fun setAppVersion(versionString: String) {
        bfgSettings.set(APP_VERSION_KEY, versionString)
    }
}
