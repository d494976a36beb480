/*
 * Contract for containers that accept a View through pushView.
 */
package de.meltevan.io_app_android.interfaces

import android.view.View

interface SubviewsAddable {

    fun pushView(view: View);

}
