/*
 * Hosts one page of a vertical LinearLayout and nests further pages of the same type inside it.
 * Views and child pages supplied before the layout exists wait in subViews and subFragments; they
 * are attached in onCreateView and onViewCreated. Lifecycle callbacks are passed on to queued
 * views that implement IOViewComponent. Navigation bar values travel upward through
 * configureNavBar from child to parent. Visibility changes are reported to the shared web view,
 * and newFragmentInstance builds pages with their properties stored in the arguments.
 */
package de.meltevan.io_app_android.pageFragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.viewComponents.IOIcon

import org.json.JSONObject

open class IOPageFragment : Fragment()
{
    /**
     * Inflated once in onCreateView and reused on later calls. Its id comes from the page
     * properties and is also the container id for child fragment transactions.
     */
    public lateinit var mainView: LinearLayout
    public var navBarTitle: String = ""
    public var navBarTextColor: String = "#ffffff"
    public var navBarIcons: ArrayList<IOIcon> = ArrayList()
    /**
     * Guards each read of mainView, because reading an unset lateinit property throws.
     */
    public fun isMainViewInitialized(): Boolean  { return ::mainView.isInitialized }

    // Always read from the fragment arguments set by newFragmentInstance
    public var fragmentViewProperties = JSONObject()
    get() = JSONObject( this.arguments?.getString("fragmentViewProperties") )
    set(properties) { field = properties }

    /**
     * Child pages waiting for mainView, drained in insertion order by onViewCreated or committed
     * at once by pushFragment.
     */
    private var subFragments: ArrayList<IOPageFragment> = ArrayList()
    /**
     * Holds views queued before mainView existed. Views added later through setContainerView go
     * straight into mainView and are not in this list, so they get no forwarded lifecycle calls.
     */
    public var subViews: ArrayList<View> = ArrayList()

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast skips views that do not implement IOViewComponent; the same pattern
        // repeats in each callback below.
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onCreate(subViews[i], savedInstanceState)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onStart(subViews[i])
        }
    }

    override fun onResume() {
        super.onResume()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onResume(subViews[i])
        }
    }

    override fun onPause() {
        super.onPause()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onPause(subViews[i])
        }
    }

    override fun onStop() {
        super.onStop()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onStop(subViews[i])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onDestroy(subViews[i])
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onLowMemory(subViews[i])
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        for (i in 0 until subViews.size) {
            (subViews[i] as? IOViewComponent)?.onSaveInstanceState(subViews[i], outState)
        }
    }

    // Handle detach event of the page fragment
    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (isMainViewInitialized()) {
            return mainView
        } else {
            mainView = inflater.inflate(R.layout.io_page_fragment, container, false) as LinearLayout
            mainView.setBackgroundColor(Color.WHITE)
            // optInt yields 0 when the properties have no "id".
            mainView.id = fragmentViewProperties.optInt("id")

            if(subViews.size > 0) {
                for(subView in subViews) {
                    mainView.addView(subView)
                }
            }

            return mainView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Empties the child back stack so pending pages are added onto a clean container.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Add pending sub fragments to the container
        var subFragment: IOPageFragment? = subFragments.firstOrNull()
        // Each replace swaps the fragment in mainView's container. With pending [A, B], A is
        // committed first and then replaced by B, so the last queued page stays shown.
        while (subFragment != null) {
            childFragmentManager?.beginTransaction()?.replace(mainView.id, subFragment)?.commit()
            subFragments.remove(subFragment)
            subFragment = subFragments.firstOrNull()
        }

        // Passes this page's own navigation bar values up to its ancestors.
        configureNavBar(this)
    }

    public fun setContainerView(view: View) {
        if(isMainViewInitialized()) {
            mainView.addView(view)
        } else {
            subViews.add(view)
        }
    }

    public fun pushFragment(fragment: IOPageFragment) {
        subFragments.add(fragment)
        // Commits now only when attached and laid out. Otherwise the page stays queued until
        // onViewCreated.
        if(isAdded && isMainViewInitialized()) {
            val subFragment = subFragments.last()
            childFragmentManager?.beginTransaction()?.replace(mainView.id, subFragment)?.commit()
            subFragments.remove(subFragment)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // The page id from the properties is written into the JavaScript call, as 0 when
            // absent.
            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${fragmentViewProperties.optInt("id")}, 'onPageDidShow', null)")
        } else {
            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${fragmentViewProperties.optInt("id")}, 'onPageDidDisappear', null)")
        }
    }

    public fun setNavBarProperties(navBarProperties: JSONObject) {
        // optString gives an empty title when "text" is missing.
        this.navBarTitle = navBarProperties.optString("text")
        configureNavBar(this)
    }

    public open fun onBackPressed(): Boolean {
        try {
            // The cast throws when no child sits in the container or it is not an IOPageFragment,
            // and an unset mainView also throws. Both cases end in false, meaning the back press
            // was not handled.
            var fragment = childFragmentManager.findFragmentById( mainView.id ) as IOPageFragment
            return fragment.onBackPressed()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Copies the caller's values, then asks the parent to do the same with this page. The result
     * is true only when some ancestor's override returns true, since the base version reaches
     * false at the top.
     */
    public open fun configureNavBar(calledFrom: IOPageFragment): Boolean {
        navBarTitle = calledFrom.navBarTitle
        navBarTextColor = calledFrom.navBarTextColor
        navBarIcons = calledFrom.navBarIcons

        if (parentFragment != null && (parentFragment as? IOPageFragment)?.configureNavBar(this) == true) {
            return true
        }
        return false
    }
}

inline fun <reified T : Fragment> newFragmentInstance(viewProperties: JSONObject): T {
    // newInstance needs a public no-argument constructor on T.
    return T::class.java.newInstance().apply {
        val bundle = Bundle(1)
        // The properties getter parses this string again on every read, so each access returns a
        // fresh JSONObject.
        bundle.putString("fragmentViewProperties", viewProperties.toString())
        arguments = bundle
    }
}
