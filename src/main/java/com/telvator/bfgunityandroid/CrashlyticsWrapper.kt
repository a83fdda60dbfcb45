package com.telvator.bfgunityandroid

import com.telvator.bfglib.bfgreporting.bfgCrashlytics
import com.telvator.bfglib.bfgreporting.bfgRave
import com.telvator.bfglib.bfgutils.bfgLog

import kotlin.jvm.JvmStatic

class CrashlyticsWrapper {

    companion object {

        private const val TAG = "CrashlyticsWrapper"
        private var userId: String? = null

        val crashlytics: bfgCrashlytics = bfgCrashlytics.getInstance()

        /**
         * Bridge method to add custom logging to Crashlytics from Unity.
         *
         * @param message message to add when logging.
         */
        @JvmStatic
        @Suppress("unused")
        fun log(message: String) {
            ensureUserIdIsSet()
            crashlytics.log(message)
        }

        @JvmStatic
        @Suppress("unused")
        fun logCSharpException(errorCode: String, errorMessage: String, stackTrace: String) {
            // logCSharpException does not call ensureUserIdIsSet, so a report sent before any log
            // or setCustomKey call may carry no user id.
            crashlytics.setCustomKey("errorCode", errorCode)
            crashlytics.setCustomKey("exStackTrace", stackTrace)
            // The C# stack trace travels only as the custom key; this exception's own trace points
            // at this method.
            val e = RuntimeException(errorMessage)
            crashlytics.recordException(e)
        }

        /**
         * Bridge method to add custom keys to Crashlytics from Unity.
         *
         * @param key the key to map to the value based on the data type.
         * @param valueType the data type of the value to get the correct setCustomKey from Crashlytics.
         * @param value the value as text, parsed according to valueType.
         */
        @JvmStatic
        @Suppress("unused")
        fun setCustomKey(key: String, valueType: String, value: String) {
            ensureUserIdIsSet()
            try {
                // The accepted names match the .NET type names Single, Int32 and Int64, not
                // Kotlin's names.
                when (valueType) {
                    "String" -> crashlytics.setCustomKey(key, value)
                    "Boolean" -> crashlytics.setCustomKey(key, value.toBoolean())
                    "Double" -> crashlytics.setCustomKey(key, value.toDouble())
                    "Single" -> crashlytics.setCustomKey(key, value.toFloat())
                    "Int32" -> crashlytics.setCustomKey(key, value.toInt())
                    "Int64" -> crashlytics.setCustomKey(key, value.toLong())
                    else -> bfgLog.w(TAG, "setCustomKey: Unsupported data type of $valueType for '$key'")
                }
            } catch (exception: Exception) {
                bfgLog.w(TAG, "Invalid data type ($valueType) passed from Unity setCustomKey method.")
            }
        }

        /**
         * Looks up the Rave id only while no id is cached. Once an id is found it is pushed to
         * Crashlytics and never fetched again; a null result leaves the cache empty so the next
         * call retries.
         */
        private fun ensureUserIdIsSet() {
            if (userId == null) {
                userId = bfgRave.sharedInstance().currentRaveId()
                if (userId != null) {
                    crashlytics.setUserId(userId!!)
                }
            }
        }
    }
}
