/*
 * Hides the badge of one tab in a tab container fragment by making its badge container invisible.
 */
package de.meltevan.io_app_android.services

import android.view.View

import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.pageFragments.IOTabContainerFragment

class HideTabBadgeRunnable(private val fragment: IOPageFragment,
                           private val tabIndex: Int)
    : Runnable {

    override fun run() {
        // The fragment must be an IOTabContainerFragment, but its tab layout may be null.
        val tabLayout = (fragment as IOTabContainerFragment).tabLayout

        val tab = tabLayout?.getTabAt(tabIndex)
        // A null layout, an index with no tab, or a tab without a custom view leaves everything
        // unchanged.
        if (tab != null) {
            if (tab.customView != null) {
                // hide badge
                val badgeContainer = tab.customView!!.findViewById<View>(R.id.badgeContainer)
                // INVISIBLE keeps the badge's space in the tab, unlike GONE.
                badgeContainer.visibility = View.INVISIBLE
            }
        }
    }
}
