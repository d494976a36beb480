/*
 * Builds a page with a navigation drawer. onViewCreated adds a toolbar and drawer toggle only if
 * the activity has none yet, then adds a LinearLayout as the navigation view's header and sizes it
 * to the display height so it can hold side-menu fragments. pushSidePage swaps fragments into that
 * header container, and pushMainPage swaps them into fragmentContainer. Both keep retrying every
 * 10 ms until the fragment is attached and onViewCreated has run. Only main pages go on the back
 * stack, so onBackPressed pops main pages but never side pages.
 */
package de.meltevan.io_app_android.pageFragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger

class IOSideMenuPageFragment : IOPageFragment() {
    /**
     * Its generated id is the target of side-page transactions, and whether it is initialized
     * decides if either push method can run yet.
     */
    lateinit var sideMenuFragmentContainer : LinearLayout
    /**
     * Registered as a drawer listener so the toolbar indicator follows the drawer as it opens and
     * closes.
     */
    var drawerToggle : ActionBarDrawerToggle? = null
    var sideFrag : IOPageFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.io_sidemenu_page_fragment, container, false)!!
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val act = activity as MainActivity
        var toolbar = act.rootToolbar()
        // A toolbar and drawer toggle are created only when the root page has no toolbar yet. If a
        // toolbar already exists, it is reused and drawerToggle stays null.
        if(toolbar == null) {
            IOLogger.logD(
                IOLogType.V,
                "IOToolbar",
                "Toolbal not initialized yet. Initializing now. -SideMenuPageFragment"
            )
            // Inflated with main_container as parent so it gets matching layout params, but not
            // attached until the addView below puts it at index 0, above the other children.
            toolbar = LayoutInflater.from(act).inflate(
                R.layout.io_toolbar,
                requireView().findViewById<LinearLayout>(R.id.main_container),
                false
            ) as Toolbar
            (requireView().findViewById(R.id.main_container) as LinearLayout).addView(toolbar, 0)

            // The home button must be enabled on the support action bar for the toggle's indicator
            // to appear, and syncState matches it to the drawer's current state.
            act.setSupportActionBar(toolbar)
            act.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            act.supportActionBar?.setDisplayShowHomeEnabled(true)
            drawerToggle = ActionBarDrawerToggle(
                act,
                requireView().findViewById(R.id.drawer_layout),
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
            )
            drawerToggle!!.isDrawerIndicatorEnabled = true
            drawerToggle!!.syncState()
            (requireView().findViewById(R.id.drawer_layout) as DrawerLayout).addDrawerListener(
                drawerToggle!!
            )
        }
        // Runs for both a new and a reused toolbar.
        toolbar.setBackgroundColor(Color.WHITE)

        sideMenuFragmentContainer = LinearLayout((activity as MainActivity))
        // A unique id is needed because childFragmentManager.replace targets containers by id, and
        // this view is built in code.
        sideMenuFragmentContainer.id = View.generateViewId()
        val drawerLayout =
            (requireView().findViewById(R.id.drawer_layout) as DrawerLayout)
        val navigationView =
            drawerLayout.findViewById(R.id.nvView) as NavigationView
        navigationView.addHeaderView(sideMenuFragmentContainer)


        // The size is set only after addHeaderView, because adding the view to the header layout
        // is what gives it layout params; before that, layoutParams would be null.
        val displayMetrics = DisplayMetrics()
        (activity as MainActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Full display height in pixels, for example 1920 on a 1080x1920 screen, so the side
        // container fills a screen-tall area of the drawer.
        val height = displayMetrics.heightPixels
        sideMenuFragmentContainer.layoutParams.height = height
        sideMenuFragmentContainer.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    fun pushSidePage(fragment: IOPageFragment) {
        if (activity != null && this::sideMenuFragmentContainer.isInitialized) {
            (activity as MainActivity).runOnUiThread {
                // Side pages are replaced without addToBackStack, so back never returns to an
                // earlier side page.
                childFragmentManager.beginTransaction()
                    .replace(sideMenuFragmentContainer.id, fragment).commit()
            }
        } else {
            // Not attached or view not set up yet: retry shortly
            val handler = Handler()
            // The retries have no limit: they repeat every 10 ms until the condition holds.
            handler.postDelayed({ pushSidePage(fragment) }, 10)
        }
    }

    fun pushMainPage(fragment: IOPageFragment){
        if (activity != null && this::sideMenuFragmentContainer.isInitialized) {
            (activity as MainActivity).runOnUiThread {
                // Main pages are added to the back stack so that onBackPressed can pop them.
                childFragmentManager.beginTransaction()
                    .replace(requireView().findViewById<LinearLayout>(R.id.fragmentContainer).id, fragment).addToBackStack(null).commit()
            }
        } else {
            Handler().postDelayed({ pushMainPage(fragment)}, 10)
        }
    }

    /**
     * Returns true only when back was handled here, either by the current page or by a pop.
     */
    override fun onBackPressed(): Boolean {
        var canAutoPop = false;
        val curFrag =
            childFragmentManager.findFragmentById(requireView().findViewById<LinearLayout>(R.id.fragmentContainer).id) as IOPageFragment?
        if (curFrag?.onBackPressed() == true) {
            canAutoPop = true
        } else {
            // A count above 1 keeps the first main page. After pushing A then B the count is 2, so
            // back pops to A. With only A left nothing is popped and false is returned.
            if (childFragmentManager.getBackStackEntryCount() > 1) {
                try {
                    // Popping can throw, for example once state has been saved, and that case is
                    // reported as not handled.
                    canAutoPop = childFragmentManager.popBackStackImmediate()
                } catch (e: Exception) {
                    canAutoPop = false
                }
            }
        }
        return canAutoPop
    }
}
