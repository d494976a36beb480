/*
 * Asks a parent view implementing IOViewComponent to remove the given child; a parent of another
 * type throws ClassCastException.
 */
package de.meltevan.io_app_android.services

import android.view.View

import de.meltevan.io_app_android.interfaces.IOViewComponent

class RemoveSubviewRunnable(private val parentView: View, private val view: View)
    : Runnable {

    override fun run() {
        (parentView as IOViewComponent).removeSubview(view)
    }
}
