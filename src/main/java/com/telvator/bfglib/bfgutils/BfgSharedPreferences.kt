/*
 * Reads and writes integer settings in the private preferences of bfgManager's parent activity,
 * which are fetched lazily and cached in sharedPreferences.
 */
package com.telvator.bfglib.bfgutils

import android.app.Activity
import android.content.SharedPreferences

import com.telvator.bfglib.bfgManager

class BfgSharedPreferences {

    /**
     * Without an activity this stays null and is tried again on the next call; until then getInt
     * returns defaultValue and putInt drops the write.
     */
    private fun getPreferencesDependency(): SharedPreferences? {
        if (sharedPreferences == null) {
            val currentActivity : Activity? = bfgManager.getParentViewController()
            currentActivity?.also {
                sharedPreferences = it.getPreferences(Activity.MODE_PRIVATE)
            }
            return sharedPreferences
        }
        return sharedPreferences
    }

    var sharedPreferences: SharedPreferences? = null

    fun getInt(key: String, defaultValue: Int) : Int {
        return getPreferencesDependency()?.getInt(key, defaultValue) ?: defaultValue
    }

    fun putInt(key: String, value: Int) {
        val preferences = getPreferencesDependency()
        preferences?.edit()?.putInt(key, value)?.apply()
    }
}
