/*
 * Hosts child page fragments as tabs in a ViewPager paired with a TabLayout, building the tabs
 * from the "Tabs" array in its own PageProperties. Pages arrive through addTabPage in any order
 * and are slotted by id into childFragmentArray. Once totalTabCount reaches the slot count,
 * updateAdapterOfNewTabPages hands them to the adapter, either at once or from onViewCreated if
 * the adapter is not yet built. Child pages report their nav bar through configureNavBar, which is
 * stored per tab index in tabNavBarDictionary and applied to the toolbar whenever that tab is
 * current or selected. Menu icons call nativeEventTrigger in JSInterface.webView.
 */
package de.meltevan.io_app_android.pageFragments

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.viewComponents.IOIcon

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class IOTabContainerFragment : IOPageFragment() {
    val TAG: String = "TabContainer"

    /**
     * Built only once (see onViewCreated), so it outlives a destroyed view and keeps its
     * registered pages.
     */
    private lateinit var tabPagerAdapter: IOTabPagerAdapter
    private lateinit var viewPager: ViewPager
    /**
     * Null until onViewCreated runs; onCreateOptionsMenu skips building the menu while it is null.
     */
    var tabLayout: TabLayout? = null

    var onAttached = false

    /**
     * Counts addTabPage calls whose page id matched a tab; compared with childFragmentArray.size
     * to tell when every slot holds a real page.
     */
    var totalTabCount = 0
    /**
     * One slot per entry of the "Tabs" array, in tab order; slots hold empty placeholder pages
     * until a matching page arrives.
     */
    var childFragmentArray = ArrayList<IOPageFragment>()

    /**
     * Keyed by tab position, not by page id, so it stays valid only while the tab order does not
     * change.
     */
    var tabNavBarDictionary = HashMap<Int,TabNavBar>()
    data class TabNavBar(val navBarTitle: String, val navBarTextColor: String, val navBarIcons: ArrayList<IOIcon>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required so onCreateOptionsMenu runs and the selected tab's icons reach the toolbar.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.io_tab_container_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act = activity as MainActivity
        // As the root page, the container puts the toolbar above its tabs, so each tab's nav bar
        // shows on it; inside a side menu or navigation page that page's toolbar is used.
        if (act.rootToolbar() == null) {
            val toolbar = LayoutInflater.from(act).inflate(R.layout.io_toolbar, view as LinearLayout, false) as Toolbar
            view.addView(toolbar, 0)
            act.setSupportActionBar(toolbar)
            toolbar.setBackgroundColor(Color.WHITE)
            toolbar.title = ""
        }

        if(!this::tabPagerAdapter.isInitialized) {
            tabPagerAdapter = IOTabPagerAdapter(childFragmentManager)
        }

        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = tabPagerAdapter

        tabLayout = view.findViewById<View>(R.id.tab_layout) as TabLayout
        // setupWithViewPager creates one tab per adapter page; titles and icons are set afterwards
        // in updateAdapterOfNewTabPages.
        tabLayout!!.setupWithViewPager(viewPager)

        tabLayout!!.addOnTabSelectedListener( object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab whose page never reported a nav bar leaves the toolbar as it was.
                if(tabNavBarDictionary.containsKey(tab.position)) {
                    val tabNavBar: TabNavBar = tabNavBarDictionary[tab.position]!!
                    configureNavBar(tabNavBar)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Handles pages that all arrived before this view existed: with 3 tabs and 3 matched
        // pages, 3 == 3 and the adapter is filled now.
        if(totalTabCount == childFragmentArray.size) {
            updateAdapterOfNewTabPages()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttached = true
    }

    /**
     * Copies the caller's nav bar into this container first, so a parent asked with `this` sees
     * the tab's values. If the parent accepts, nothing is stored here. Always returns true.
     */
    override fun configureNavBar(calledFrom: IOPageFragment): Boolean {
        navBarTitle = calledFrom.navBarTitle
        navBarTextColor = calledFrom.navBarTextColor
        navBarIcons = calledFrom.navBarIcons

        if (parentFragment != null) {
            val parentIOPageFragment = parentFragment as IOPageFragment
            if(parentIOPageFragment.configureNavBar(this)) {
                return true
            }
        }

        // Only pages the adapter already holds are searched, so a report from a page not yet given
        // to the adapter stores nothing.
        val size = tabPagerAdapter.count

        // The caller's nav bar is stored under the index of the tab whose page has the same
        // PageProperties "id", by which addTabPage placed it; the first match wins.
        for (i in 0 until size) {
            val pageFragment = tabPagerAdapter.getRegisteredFragment(i) as IOPageFragment
            val id = pageFragment.fragmentViewProperties?.optJSONObject("PageProperties")?.optString("id")
            if (id != null && id == calledFrom.fragmentViewProperties!!.optJSONObject("PageProperties")?.optString("id")) {
                tabNavBarDictionary[i] = TabNavBar(calledFrom.navBarTitle, calledFrom.navBarTextColor, calledFrom.navBarIcons)
                break
            }
        }

        // A report from a hidden tab is only stored; it shows when that tab is selected.
        if(tabNavBarDictionary.containsKey(viewPager.currentItem)) {
            val tabNavBar: TabNavBar = tabNavBarDictionary[viewPager.currentItem]!!
            configureNavBar(tabNavBar)
        }

        return true
    }

    /**
     * May be reached off the UI thread, so all view changes are posted to it. Color.parseColor
     * throws IllegalArgumentException on a color string it cannot parse.
     */
    private fun configureNavBar(tabNavBar: TabNavBar) {
        val activity = activity as MainActivity

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)

        activity.runOnUiThread {
            toolbar?.title = tabNavBar.navBarTitle
            toolbar?.setTitleTextColor(Color.parseColor(tabNavBar.navBarTextColor))
            // Makes the system rerun onCreateOptionsMenu, rebuilding the icons for the newly
            // selected tab.
            this@IOTabContainerFragment.activity?.invalidateOptionsMenu()

            // Walk up to the nearest side menu page to recolor its drawer arrow
            var parentIOPageFragment: Fragment? = parentFragment
            while(parentIOPageFragment != null && parentIOPageFragment !is IOSideMenuPageFragment) {
                parentIOPageFragment = parentIOPageFragment.parentFragment
            }

            if (parentIOPageFragment is IOSideMenuPageFragment) {
                parentIOPageFragment.drawerToggle?.drawerArrowDrawable?.color = Color.parseColor(tabNavBar.navBarTextColor)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if(tabLayout != null) {
            if(tabPagerAdapter.childFragmentArray.size > 0) {
                val selectedFragment = tabPagerAdapter.getRegisteredFragment(tabLayout!!.selectedTabPosition) as IOPageFragment

                // Clearing first keeps icons of the previously selected tab from piling up.
                menu?.clear()

                selectedFragment.navBarIcons.forEach { icon: IOIcon ->
                    var item: MenuItem? = menu?.add(Menu.NONE, icon.id, Menu.NONE, "Plus")
                    // The drawable arrives through a callback, so the item is finished later; if
                    // the fragment has lost its activity by then, the item stays unconfigured.
                    icon.getIconDrawable { drawable: BitmapDrawable? ->
                        if(activity != null) {
                            activity!!.runOnUiThread {
                                if(drawable == null) {
                                    // No icon available: show the icon name as text instead
                                    val textView = TextView(context)
                                    textView.text = icon.iconName
                                    textView.setPadding(0, 0, 44, 0)
                                    textView.setTextColor(Color.parseColor(selectedFragment.navBarTextColor))
                                    item?.actionView = textView
                                    item?.actionView?.setOnClickListener {
                                        JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + icon.id + ", 'onClick', null)")
                                    }
                                    // Text-only items are forced visible, while drawable items
                                    // below may overflow when space runs out.
                                    item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                } else {
                                    item?.setOnMenuItemClickListener {
                                        JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + icon.id + ", 'onClick', null)")
                                        true
                                    }
                                    item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                                    item?.icon = drawable
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The settings item is consumed without any action.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun addTabPage(childFragment: IOPageFragment, viewProperties: JSONObject) {
        // Without PageProperties or a "Tabs" array on this container, the page is dropped
        // silently.
        val tabProperties = fragmentViewProperties.optJSONObject("PageProperties") ?: return
        val tabPropertiesArray = tabProperties.optJSONArray("Tabs") ?: return
        // Fill with placeholder pages until every tab has a slot
        while(childFragmentArray.size < tabPropertiesArray.length()) {
            // Example: with 3 tabs, the first call adds 3 placeholders with empty properties, and
            // later pages overwrite them by index.
            childFragmentArray.add(IOPageFragment::class.java.newInstance().apply {
                arguments = Bundle(1).apply { putString("fragmentViewProperties", JSONObject().toString()) }
            })
        }

        val pageProperties = viewProperties.optJSONObject("PageProperties") ?: return
        val id = pageProperties.optString("id") ?: return

        for(i in 0 until tabPropertiesArray.length()) {
            val tab = tabPropertiesArray.get(i) as JSONObject
            val tabId = tab.optString("id")
            if(id == tabId) {
                // A page with the second tab's id goes into slot 1 and raises the count; a page
                // whose id matches no tab is neither placed nor counted.
                totalTabCount++
                childFragmentArray[i] = childFragment
                break
            }
        }

        if(totalTabCount == childFragmentArray.size) {
            updateAdapterOfNewTabPages()
        }
    }

    /**
     * Does nothing before the adapter exists; onViewCreated repeats the count check once it has
     * built the adapter.
     */
    private fun updateAdapterOfNewTabPages() {
        if(this::tabPagerAdapter.isInitialized) {
            (activity as MainActivity).runOnUiThread {
                // The adapter receives the whole list, placeholders included, and
                // notifyDataSetChanged makes the pager rebuild its pages.
                tabPagerAdapter.setChildPages(childFragmentArray)
                tabPagerAdapter.notifyDataSetChanged()

                // Without a view (its view destroyed) the pages are set and onViewCreated fills the
                // tabs of the next view.
                val tabLayout = view?.findViewById<View>(R.id.tab_layout) as TabLayout?

                for (i in 0 until childFragmentArray.size) {
                    val tabProperties = fragmentViewProperties.optJSONObject("PageProperties")
                    // Index i is in range because childFragmentArray was padded to the length of
                    // "Tabs".
                    val tab = tabProperties?.optJSONArray("Tabs")?.getJSONObject(i)

                    val id = tab?.optString("id")
                    val tabText = tab?.optString("text")
                    val tabIconPath = tab?.optString("iconName")
                    val pageFlow = tab?.optString("pageFlow")

                    val tabAtPosition = tabLayout?.getTabAt(i)
                    // Replaces the tab's default view with the badged_tab layout before its text
                    // and icon are set.
                    tabAtPosition?.setCustomView(R.layout.badged_tab)

                    // File checks and image decoding run on a new thread for each tab, and only
                    // the setIcon call returns to the UI thread.
                    Thread {
                        // iconName is appended directly after "/resources", so it must begin with
                        // a slash: "/icons/home.png" gives <script dir>/resources/icons/home.png.
                        var filePath = ScriptLoader.getOrCreateIOScriptDirectory() + "/resources" + tabIconPath
                        if (File(filePath).isFile) {
                            val drawable = Drawable.createFromPath(filePath)
                            // Tab icons are given fixed 400 x 400 bounds. A file that is no image
                            // gives no drawable, and a page detached meanwhile no context.
                            drawable?.setBounds(0,0,400,400)
                            val activity = context as MainActivity?
                            activity?.runOnUiThread {
                                tabAtPosition?.setIcon(drawable)
                            }
                        }
                    }.start()

                    // The text is set at once, while the icon appears later when its thread
                    // finishes.
                    tabAtPosition?.text = tabText
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Back presses are delegated to the page of the current tab, and its answer is returned.
        val currentFragment: IOPageFragment = tabPagerAdapter.getRegisteredFragment(viewPager.currentItem) as IOPageFragment
        return currentFragment.onBackPressed()
    }
}
