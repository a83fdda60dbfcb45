/*
 * Writes a map as JSON text by hand, either to a file or to an OutputStreamWriter. serialize wraps
 * the target in a BufferedWriter held in outStream, and every write helper goes through that
 * field. Called on its own while outStream is null, serializeStream therefore writes nothing.
 * serializeValue picks the output form by type and recurses through printList and printObject, and
 * nested maps reuse serializeStream on the same writer. Exceptions from the public methods are
 * caught and logged rather than thrown.
 */
package com.telvator.bfglib.bfgutils

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.OutputStreamWriter

class JsonFileParser {
    private var outStream: BufferedWriter? = null
    private val bufferSize = 4096 //4KB

    fun serialize(context: Context,
                  filename: String,
                  jsonDictionary: Map<String, Any>) {
        try {
            // Creates filename inside the app-private directory returned by getDir, and FileWriter
            // truncates any existing file with that name.
            val dir = File(context.getDir("", Context.MODE_PRIVATE), filename)
            serialize(FileWriter(dir), jsonDictionary)
        } catch (e: Exception) {
            bfgLog.e(javaClass.simpleName,
                    "Unexpected exception writing dictionary to file", e)
        }
    }

    fun serialize(stream: OutputStreamWriter,
                  jsonDictionary: Map<String, Any>) {
        try {
            // Closing the BufferedWriter also closes the passed stream, so callers cannot write to
            // it afterwards.
            outStream = BufferedWriter(stream, bufferSize)
            serializeStream(jsonDictionary)
            outStream?.flush()
            outStream?.close()
            outStream = null
        } catch (e: Exception) {
            bfgLog.e(javaClass.simpleName,
                    "Unexpected exception writing dictionary to file", e)
        }
    }

    fun serializeStream(jsonDictionary: Map<String, Any>) {
        try {
            bufferChar('{')
            var first = true
            // A comma goes before every entry but the first, so output looks like {"a":1,"b":true}
            // with no trailing comma, and an empty map yields {}.
            for ((key, value) in jsonDictionary) {
                if (!first)
                    bufferChar(',')
                first = false
                serializeKey(key)
                bufferChar(':')
                serializeValue(value)
            }
            bufferChar('}')
        } catch (e: Exception) {
            bfgLog.d(javaClass.simpleName,
                    "Unexpected error while serializing JSON", e)
        }
    }

    private fun serializeKey(key: String) {
        bufferChar('"')
        bufferString(key)
        bufferChar('"')
    }

    private fun serializeValue(value: Any?) {
        if (value == null) {
            bufferString("null")
        } else if (value is String) {
            printString(value)
        } else if (value is Number || value is Boolean) {
            bufferString(value.toString())
        } else if (value is List<*>) {
            printList(value)
        } else if (value is Map<*, *>) {
            printObject(value)
        } else {
            // Types other than null, String, Number, Boolean, List and Map are written as a
            // literal placeholder string, which keeps the output parseable.
            bufferString("\"Unknown data type\"")
        }
    }

    private fun printString(value: String) {
        bufferChar('"')
        for (character in value) {
            if (character >= ' ') {
                if (character == '\"') {
                    bufferChar('\\')
                    bufferChar('\"')
                } else if (character == '\\') {
                    bufferChar('\\')
                    bufferChar('\\')
                } else if (character == '/') {
                    bufferChar('\\')
                    bufferChar('/')
                } else {
                    bufferChar(character.toInt())
                }
            } else if (character <= '\u001f') {
                bufferChar('\\')
                if (character == '\n') {
                    bufferChar('n')
                } else if (character == '\r') {
                    bufferChar('r')
                } else if (character == '\t') {
                    bufferChar('t')
                } else if (character == '\b') {
                    bufferChar('b')
                } else {
                    val str = "u%04X".format(character.toInt())
                    bufferString(str)
                }
            }
        }
        bufferChar('"')
    }

    private fun printList(value: List<*>) {
        bufferChar('[')
        var first = true
        for (v in value) {
            if (!first)
                bufferChar(',')
            first = false
            serializeValue(v)
        }
        bufferChar(']')
    }

    private fun printObject(value: Map<*, *>) {
        // An empty nested map is written as null rather than {}, unlike an empty top-level map.
        // Non-empty maps are cast on the assumption that their keys are Strings.
        if (!value.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val valueMap = value as Map<String, Any>
            serializeStream(valueMap)
        }
        else
            bufferString("null")
    }

    private fun bufferChar(value: Char) {
        outStream?.write(value.toInt())
    }

    private fun bufferChar(value: Int) {
        outStream?.write(value)
    }

    private fun bufferString(value: String) {
        outStream?.write(value)
    }
}
