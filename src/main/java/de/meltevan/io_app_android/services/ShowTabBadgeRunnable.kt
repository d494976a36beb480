/*
 * Shows an empty badge on one tab of a tab container fragment by clearing its label and making its
 * container visible.
 */
package de.meltevan.io_app_android.services

import android.view.View
import android.widget.TextView

import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.pageFragments.IOTabContainerFragment

class ShowTabBadgeRunnable(private val fragment: IOPageFragment,
                           private val tabIndex: Int,
                           private val showEvenIfCurrentPageIsSelected: Boolean)
    : Runnable {

    override fun run() {
        val tabLayout = (fragment as IOTabContainerFragment).tabLayout

        val tab = tabLayout?.getTabAt(tabIndex)
        // Nothing happens when the layout is null, the index has no tab, or the tab has no custom
        // view.
        if (tab != null) {
            if (tab.customView != null) {
                // set label to empty string in case it was not empty previously
                tab.customView!!.findViewById<TextView>(R.id.badge).text = ""
                // show badge
                val badgeContainer = tab.customView!!.findViewById<View>(R.id.badgeContainer)
                // Unselected tabs always show the badge; the selected tab only with the flag set.
                // Selected tab, flag false: label cleared, visibility left as it was.
                if (!tab.isSelected ||
                        (tab.isSelected && showEvenIfCurrentPageIsSelected)) {
                    badgeContainer.visibility = View.VISIBLE
                }
            }
        }
    }
}
