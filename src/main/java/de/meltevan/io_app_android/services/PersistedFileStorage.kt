/*
 * Keeps string values as files named by key in the app's files directory, written by set and read
 * back by get. init must run first, because until then the base path is empty and every path
 * starts at the filesystem root.
 */
package de.meltevan.io_app_android.services

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object PersistedFileStorage {
    private var baseUrl = ""

    fun init(context: Context) {
        baseUrl = context.filesDir.path
    }

    /**
     * Returns the last line stored under [key], or null if nothing is stored.
     */
    fun get(key: String) : String? {
        val file = File("$baseUrl/$key")
        if (file.exists()) {
            BufferedReader(
                InputStreamReader(file.inputStream())
            ).use { reader ->
                var result = ""
                var currentLine = reader.readLine()
                while (currentLine != null) {
                    // Each line replaces the previous one, so a file holding "a\nb" gives back
                    // only "b".
                    result = currentLine
                    currentLine = reader.readLine()
                }

                return result
            }
        }

        return null
    }

    fun set(key: String, value: String) {
        val file = File("$baseUrl/$key")
        // outputStream truncates an existing file, so set replaces the old value instead of
        // appending.
        file.outputStream().use {
            it.write(value.toByteArray())
        }
    }

    fun clear(key: String) {

    }
}
