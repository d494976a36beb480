/*
 * Applies a JSON property set to a view implementing IOViewComponent, packaged as a Runnable.
 */
package de.meltevan.io_app_android.services

import android.view.View

import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

class ConfigureViewRunnable(private val viewComponent: View,
                            private val properties: JSONObject) : Runnable {

    /**
     * The view is both receiver and argument; a view not implementing IOViewComponent throws
     * ClassCastException.
     */
    override fun run() {
        (viewComponent as IOViewComponent).configureView(viewComponent, properties)
    }
}
