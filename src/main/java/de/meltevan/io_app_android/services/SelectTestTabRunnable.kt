/*
 * Selects the tab at an index; a null fragment, null layout or missing tab throws instead of being
 * skipped.
 */
package de.meltevan.io_app_android.services

import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.pageFragments.IOTabContainerFragment

class SelectTestTabRunnable (private val tabPageFrag: IOPageFragment?, private val index: Int) : Runnable {

    override fun run() {
        (tabPageFrag as IOTabContainerFragment).tabLayout!!.getTabAt(index)!!.select()
    }
}
