package com.telvator.bfglib.cache

import com.squareup.moshi.Moshi
import com.telvator.bfglib.bfgutils.bfgLog
import com.telvator.bfglib.wrappers.ManagerWrapper
import java.io.File

/**
 * One object kept as JSON (through its Moshi adapter) in a file of the app's files directory.
 */
class DiskCache<T>(private val name: String, private val type: Class<T>) {
    private val tag = "DiskCache"
    private val adapter = Moshi.Builder().build().adapter(type)

    private fun file(): File? = ManagerWrapper.instance.baseContext?.let { File(it.filesDir, "$name.json") }

    @Synchronized
    fun readFromDisk(): T? {
        val file = file() ?: return null
        if (!file.exists()) {
            return null
        }
        return try {
            val value = adapter.fromJson(file.readText())
            (value as? CacheObject)?.populateMissingValuesWithDefaults()
            value
        } catch (e: Exception) {
            bfgLog.e(tag, "Unable to read cache $name", e)
            null
        }
    }

    @Synchronized
    fun writeToDisk(value: T) {
        val file = file() ?: return
        try {
            file.writeText(adapter.toJson(value))
        } catch (e: Exception) {
            bfgLog.e(tag, "Unable to write cache $name", e)
        }
    }
}
