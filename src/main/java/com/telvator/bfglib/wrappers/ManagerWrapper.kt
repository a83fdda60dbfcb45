package com.telvator.bfglib.wrappers

import android.content.Context
import com.telvator.bfglib.bfgManager
import com.telvator.bfglib.bfgutils.bfgUtils

/**
 * Creates a thin wrapper for [bfgManager] to allow for easy unit testing.
 *
 * IMPORTANT NOTE: The instance can only be replaced while unit testing.
 */
class ManagerWrapper private constructor() {

    val baseContext: Context?
        get() = bfgManager.getBaseContext()

    companion object {
        // Production code always gets the real wrapper; the setter silently ignores assignments
        // unless bfgUtils.unitTesting() is true, so tests can inject a mock.
        var instance = ManagerWrapper()
            set(mockedInstance) {
                if (bfgUtils.unitTesting()) {
                    field = mockedInstance
                }
            }
    }
}
