/*
 * Closes the side menu drawer toward the left edge, looking up the DrawerLayout inside the
 * fragment's view.
 */
package de.meltevan.io_app_android.services

import android.view.Gravity

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import de.meltevan.io_app_android.R

class CloseDrawerRunnable(private val sideMenuFragment: Fragment) : Runnable {

    override fun run() {
        // Throws if the fragment has no view, for example before its view is created.
        sideMenuFragment.view!!.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
    }
}
