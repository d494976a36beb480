/*
 * Application subclass whose only addition is getName, returning a fixed string.
 */
package de.meltevan.io_app_android

import android.app.Application

class IOApp : Application() {

    override fun onCreate() {
        super.onCreate()
    }

    fun getName(): String {
        return "abcd"
    }

}
