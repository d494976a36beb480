/*
 * Sets the text of the component only if it is an IOInput; null or any other view is ignored.
 */
package de.meltevan.io_app_android.services

import android.view.View

import de.meltevan.io_app_android.viewComponents.IOInput

class SetInputTextRunnable(private val component: View?,
                           private val text: String)
    : Runnable {

    override fun run() {
        (component as? IOInput)?.setText(text)
    }
}
