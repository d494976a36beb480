/*
 * Manages the icon subviews of a navigation bar and mirrors them into a navigation page fragment.
 * Pushing or removing an IOIcon updates the fragment's button items and this view group together.
 * Title text and color from the JSON properties also go to that fragment.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.view.View
import android.view.ViewGroup
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable
import de.meltevan.io_app_android.pageFragments.IONavigationPageFragment
import org.json.JSONObject

class IONavBar(context: Context, override var jsonViewProperties: JSONObject) : ViewGroup(context), IOViewComponent, SubviewsAddable {
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    /**
     * Must be assigned before pushView, destroySubview or removeSubview run, because reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var virtualParent: IONavigationPageFragment

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        onLayoutDidChange(this)
    }

    override fun pushView(view: View) {
        // Views that are not an IOIcon are ignored without error.
        if (view is IOIcon) {
            this.virtualParent.addNavBarButtonItems(view)
            this.addView(view)
        }
    }

    fun destroySubview(view: View) {
        if (view is IOIcon) {
            this.virtualParent.removeNavBarButtonItems(view)
            this.removeView(view)
        }
    }

    override fun removeSubview(view: View) {
        if (view is IOIcon) {
            this.virtualParent.removeNavBarButtonItems(view)
            this.removeView(view)
        }
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super<IOViewComponent>.configureView(v, viewProperties)

        // Until virtualParent is set, the title and its color are skipped, but the base
        // configuration above still applies.
        if (this::virtualParent.isInitialized) {
            val text = viewProperties.optString("text")
            if (!text.isNullOrEmpty()) {
                this.virtualParent.setNavTitle(text)
            }
            viewProperties.optJSONObject("styles")?.let {
                val textColor = it.optString("textColor")
                // optString returns empty for a missing key, so only a present textColor changes
                // the title color.
                if (textColor.isNotEmpty()) {
                    this.virtualParent.setNavTitleColor(textColor)
                }
            }
        }
    }
}
