package com.telvator.bfglib.cache

/**
 * An object kept by [DiskCache] that fills its omitted values after being read back.
 */
interface CacheObject {
    fun populateMissingValuesWithDefaults()
}
