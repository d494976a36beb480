/*
 * Pager adapter whose page count and items come directly from a list given to setChildPages.
 * FragmentStatePagerAdapter keeps the state of off-screen pages.
 */
package de.meltevan.io_app_android.pageFragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class IOTabPagerAdapter(fm : FragmentManager) : FragmentStatePagerAdapter(fm) {
    var childFragmentArray : ArrayList<IOPageFragment> = ArrayList()

    fun setChildPages(_childFragmentArray : ArrayList<IOPageFragment>){
        // The clone is shallow: later changes to the caller's list don't affect the adapter, but
        // the page fragments themselves are shared.
        childFragmentArray = _childFragmentArray.clone() as ArrayList<IOPageFragment>
    }

    override fun getCount(): Int {
        return this.childFragmentArray.size
    }

    override fun getItem(position: Int): Fragment {
        return this.childFragmentArray[position]
    }

    /**
     * Same lookup as getItem. A position outside 0 until the count throws
     * IndexOutOfBoundsException.
     */
    fun getRegisteredFragment(position: Int): Fragment {
        return this.childFragmentArray[position]
    }
}
