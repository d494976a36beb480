/*
 * Selects the tab at an index in a tab container fragment.
 */
package de.meltevan.io_app_android.services

import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.pageFragments.IOTabContainerFragment

class SelectTabRunnable(private val fragment: IOPageFragment, private val tabIndex: Int)
    : Runnable {

    override fun run() {
        val tabLayout = (fragment as IOTabContainerFragment).tabLayout
        // A null layout or an index without a tab does nothing.
        tabLayout?.getTabAt(tabIndex)?.select()
    }
}
