/*
 * Hosts a stack of child page fragments in one container and keeps the activity's toolbar in step
 * with the page on top. Before the view exists, push only records pages, and onViewCreated then
 * replays them into the child fragment manager. The subFragments list mirrors the back stack: the
 * root at index 0 has no entry and each later page adds one, so backStackEntryCount indexes the
 * top page. pop, the setters and resetNavBar act on the last page and pass it to configureNavBar,
 * which updates the toolbar and triggers onCreateOptionsMenu.
 */
package de.meltevan.io_app_android.pageFragments

import android.graphics.Color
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
import androidx.fragment.app.FragmentManager

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.interfaces.SubviewsAddable
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.viewComponents.IOIcon
import de.meltevan.io_app_android.viewComponents.IONavBar

class IONavigationPageFragment : IOPageFragment(), SubviewsAddable {


    /**
     * Set in onCreateView and handed back again on later calls instead of inflating a new layout.
     */
    lateinit var parentView: LinearLayout
    /**
     * Pages in push order, top last; the list must stay one longer than the child back stack for
     * the lookup in onCreateOptionsMenu to hit the top page.
     */
    private var subFragments: ArrayList<IOPageFragment> = ArrayList<IOPageFragment>()
    /**
     * Set to true by pushView when an IONavBar arrives; nothing here resets it.
     */
    var hasGlobalNavBar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which puts the top page's icons into the
        // toolbar.
        setHasOptionsMenu(true)


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        if (isMainViewInitialized()){
            return parentView
        }

        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.io_navigation_page_fragment, container, false) as LinearLayout
        mainView = parentView.findViewById(R.id.npfFragmentLinearLayout)
        // Every child transaction uses this id as its container; optInt yields 0 when "id" is
        // absent.
        mainView.id = (fragmentViewProperties.optInt("id"))



        return parentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Setup Navigation Host - the windows custom toolbar
        val navHost: MainActivity = (activity as MainActivity)
        val tb: Toolbar? = navHost.rootToolbar()
        // The activity holds one toolbar, so it is built only by the first navigation page that
        // finds none.
        if (tb == null)
        {
            IOLogger.logD(IOLogType.V, "IOToolbar", "Toolbal not initialized yet. Initializing now. -NavPageFragment")
            val inflater = LayoutInflater.from(navHost)
            // The toolbar is looked up in the root page, so it is created once per root and put
            // first in navContainer, above the content.
            val toolBar: Toolbar = inflater.inflate(R.layout.io_toolbar,requireView().findViewById(R.id.navContainer), false) as Toolbar
            requireView().findViewById<LinearLayout>(R.id.navContainer).addView(toolBar, 0)
            // As support action bar, invalidateOptionsMenu reaches onCreateOptionsMenu for this
            // toolbar.
            navHost.setSupportActionBar(toolBar)
            toolBar.setBackgroundColor(Color.WHITE)
            toolBar.title = ""

        }

        //Clear backstack
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        //Run through subfragments that are registered but not inserted into the view yet (e.g. viewDidLoad hasn't been called yet)
        for (i in 0 until subFragments.size)
        {
            // The root subfragment is placed again without a back stack entry and each later one
            // with its own, as push does, so pop and the nav bar setters reach the top page.
            val transaction = childFragmentManager.beginTransaction().replace(mainView.id, subFragments[i])
            if (i == 0) transaction.commit() else transaction.addToBackStack(null).commit()
        }
        // Applies the top page's title, color and icons now that the toolbar exists.
        resetNavBar()

    }


    //Pushes new Fragment onto stack
    fun push(fragment: IOPageFragment)
    {
        subFragments.add(fragment)
        // Before the view exists, fragments are only recorded. onViewCreated inserts them.
        if (isMainViewInitialized())
        {
            //Multiple Fragments Laying around
            if (subFragments.size > 1)
            {
                // Example: the third push replaces the second page and makes the back stack two
                // entries deep, so index 2 names the top page.
                childFragmentManager.beginTransaction().replace(
                    mainView.id,
                    subFragments.last()
                )
                    .addToBackStack(null).commit()
            }
            else if (subFragments.size == 1)
            {

                // The first page is the root with no back stack entry, so back never removes it.
                childFragmentManager.beginTransaction().replace(
                    mainView.id,
                    subFragments.last()
                ).commit()
            }
        }

    }

    fun pop(toRoot: Boolean)
    {
        val runner = (activity as MainActivity)
        // Callers may be off the main thread; on the UI thread Activity.runOnUiThread runs the
        // block at once.
        runner.runOnUiThread {
            try {
                if (toRoot)
                {
                    // Each successful pop drops the last list element, sends onPagePop with its id
                    // to the web view and refreshes the bar, until only the root is left.
                    while (childFragmentManager.backStackEntryCount > 0) {
                        if (childFragmentManager.popBackStackImmediate()) {
                            val poppedFragment = subFragments.last()
                            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${poppedFragment.fragmentViewProperties.optInt("id")}, 'onPagePop', null)")
                            subFragments.remove(poppedFragment)
                            resetNavBar()
                        }
                    }
                }
                else
                {
                    // popBackStackImmediate returns false on an empty back stack, so the root
                    // stays in the list.
                    if (childFragmentManager.popBackStackImmediate()) {
                        val poppedFragment = subFragments.last()
                        JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${poppedFragment.fragmentViewProperties.optInt("id")}, 'onPagePop', null)")
                        subFragments.remove(poppedFragment)
                        resetNavBar()
                    }
                }

            }
            catch (e: IllegalStateException)
            {
                // A failed pop is logged instead of propagating out of the UI thread block.
                IOLogger.logE(IOLogType.V, "IONavPage", "Failed in pop $e")
            }
        }

    }

    override fun onBackPressed(): Boolean {
        // With only the root left, false hands the back press to the caller.
        if (childFragmentManager.backStackEntryCount == 0)
        {
            return false
        }

        pop(false)
        return true
    }

    override fun configureNavBar(calledFrom: IOPageFragment): Boolean {

        // Copies the top page's settings so that a parent asked next sees them.
        navBarTitle = calledFrom.navBarTitle
        navBarTextColor = calledFrom.navBarTextColor
        navBarIcons = calledFrom.navBarIcons


        if (this.parentFragment != null)
        {
            val parent = this.parentFragment as IOPageFragment
            // The request climbs through nested pages; a parent that reports true has applied the
            // toolbar, and this page stops.
            if (parent.configureNavBar(this))
            {
                return true
            }
        }
        val tb = (activity as MainActivity?)?.rootToolbar()
        if (tb == null)
        {
            IOLogger.logD(IOLogType.V, "IOToolbar", "Configuring Nav bar but toolbar undefined.")
        }
        activity?.runOnUiThread {
            tb?.title = calledFrom.navBarTitle
            // Color.parseColor throws on a string it cannot read, so navBarTextColor must hold a
            // valid color such as #RRGGBB.
            tb?.setTitleTextColor(Color.parseColor(calledFrom.navBarTextColor))
            // Makes the framework call onCreateOptionsMenu again, rebuilding the icons.
            activity?.invalidateOptionsMenu()
            //Search for Side Menu layout
            var parentFrag = this.parentFragment
            while (parentFrag != null)
            {
                if (parentFrag is IOSideMenuPageFragment)
                {
                    break
                }
                parentFrag = parentFrag.parentFragment
            }
            if (parentFrag is IOSideMenuPageFragment)
            {
                // Tints the nearest side menu's drawer arrow to match the title color.
                parentFrag.drawerToggle?.drawerArrowDrawable?.color = Color.parseColor(calledFrom.navBarTextColor)
            }
        }
        // Always false, so a child navigation page that called this applies the toolbar itself as
        // well.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //Make sure that we actually have a fragment to draw bar icons from
        if (subFragments.size - 1 < this.childFragmentManager.backStackEntryCount)
        {
            return
        }
        // Example: three pages and two back stack entries give index 2, the last page.
        val currentFrag = subFragments[this.childFragmentManager.backStackEntryCount]
        //Reset menu (clear) and Re-Init with icons from relevant fragment
        menu?.clear()

        for (i in 0 until currentFrag.navBarIcons.size)
        {
            val currentIcon = currentFrag.navBarIcons[i]
            var menuItem: MenuItem? = null
            // The item id is the icon's id, which click handlers send back; every item gets the
            // same title.
            menuItem = menu?.add(Menu.NONE,currentIcon.id, Menu.NONE, "Plus")
            // Without a drawable the icon name is shown as a clickable text action view
            currentIcon.getIconDrawable{drawable ->
                activity?.runOnUiThread {
                    if (drawable == null)
                    {
                        val text = TextView(context)
                        text.text = currentIcon.iconName
                        text.setPadding(0, 0, 44, 0)
                        text.setTextColor(Color.parseColor(currentFrag.navBarTextColor))
                        menuItem?.actionView = text
                        menuItem?.actionView?.setOnClickListener {
                            // Both branches report the click through nativeEventTrigger with the
                            // icon's id.
                            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${currentIcon.id}, 'onClick', null)")
                        }
                        // Text items always show, while drawable items show only if room allows.
                        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                    }
                    else
                    {
                        menuItem?.setOnMenuItemClickListener {
                            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${currentIcon.id}, 'onClick', null)")
                            true
                        }
                        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                        menuItem?.icon = drawable
                    }
                }
            }


        }


    }

    override fun pushView(view: View) {
        // Other views are ignored; the nav bar gets this page as its virtualParent.
        if (view is IONavBar)
        {
            hasGlobalNavBar = true
            view.virtualParent = this
        }
    }

    fun setNavTitle(title: String)
    {
        // Like the other setters, it edits the top page and throws NoSuchElementException when no
        // page has been pushed.
        this.subFragments.last().navBarTitle = title
        resetNavBar()
    }

    fun setNavTitleColor(color: String)
    {
        this.subFragments.last().navBarTextColor = color
        resetNavBar()
    }

    fun addNavBarButtonItems(icon: IOIcon)
    {
        this.subFragments.last().navBarIcons.add(icon)
        resetNavBar()
    }

    fun removeNavBarButtonItems(icon: IOIcon)
    {
        this.subFragments.last().navBarIcons.remove(icon)
        resetNavBar()
    }

    fun resetNavBar()
    {
        // Does nothing with no pages; otherwise the top page configures the bar from its own
        // settings.
        subFragments.lastOrNull()?.configureNavBar(subFragments.lastOrNull()!!)
    }

}
