/*
 * Forwards each call unchanged to the static bfgUtils helpers through one shared instance. Callers
 * such as the startup settings request reach the helpers through this object, which tests can
 * swap.
 */
package com.telvator.bfglib.wrappers

import com.telvator.bfglib.bfgutils.bfgUtils
import java.io.FileInputStream

/**
 * Creates a thin wrapper for [bfgUtils] to allow for easy unit testing.
 *
 * IMPORTANT NOTE: The instance can only be replaced while unit testing.
 */
class UtilsWrapper private constructor() {

    fun getFileContentsAsString(filename: String): String? {
        return bfgUtils.getFileContentsAsString(filename)
    }

    fun getEncryptedFileContentsAsString(filename: String): String? {
        return bfgUtils.getEncryptedFileContentsAsString(filename)
    }

    /**
     * Always passes null as the fourth bfgUtils argument, so callers give only the debug setting,
     * default server and service path.
     */
    fun replaceURLKeywords(debugServerSetting: String, defaultServer: String, service: String): String {
        return bfgUtils.replaceURLKeywords(debugServerSetting, defaultServer, service, null)
    }

    fun dataFromInputStream(fileInputStream: FileInputStream, bufferSize: Int): ByteArray {
        return bfgUtils.dataFromInputStream(fileInputStream, bufferSize)
    }

    fun getUniqueIdentifier(): String {
        return bfgUtils.getUniqueIdentifier()
    }

    companion object {
        var instance = UtilsWrapper()
            set(mockedInstance) {
                // Outside unit testing the assignment is silently dropped, and the original
                // instance stays.
                if (bfgUtils.unitTesting()) {
                    field = mockedInstance
                }
            }
    }
}
