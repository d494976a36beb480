/*
 * Sends every message to two places: JSInterface.addConsoleMessages, with a one-letter level code
 * ("d", "w" or "e") plus tag and message, and Android Log at the matching level.
 */
package de.meltevan.io_app_android.debugger

import android.util.Log
import de.meltevan.io_app_android.services.JSInterface

object IOLogger {

    fun logD(type: IOLogType, tag: String, message: String) {

        JSInterface.addConsoleMessages("d", tag, message)
        Log.d(tag, message)

    }

    fun logW(type: IOLogType, tag: String, message: String) {

        JSInterface.addConsoleMessages("w", tag, message)
        Log.w(tag, message)

    }

    fun logE(type: IOLogType, tag: String, message: String) {

        JSInterface.addConsoleMessages("e", tag, message)
        Log.e(tag, message)

    }

}
