/*
 * Tears down a view through its IOViewComponent destroy method, passing the view itself; other
 * view types throw.
 */
package de.meltevan.io_app_android.services

import android.view.View

import de.meltevan.io_app_android.interfaces.IOViewComponent

class DestroyViewRunnable(private val view: View) : Runnable {

    override fun run() {
        (view as IOViewComponent).destroy(view)
    }
}
