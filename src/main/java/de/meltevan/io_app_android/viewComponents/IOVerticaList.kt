/*
 * Shows web-driven child views as the rows of a vertical list and reports scrolling back to the
 * web page. The adapter set in the constructor holds the rows: pushView adds a view to it, and
 * removeSubview takes one out on the UI thread, each followed by a data-set refresh. Each scroll
 * sends the visible range and the top row's offset to JSInterface.webView as an 'onScroll' event.
 * configureView applies the background color from the view's JSON styles and forces wrap-content
 * height and full width.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable
import de.meltevan.io_app_android.services.JSInterface

import org.json.JSONObject

class IOVerticaList : ListView, SubviewsAddable, IOViewComponent {
    private var pvtJsonViewProperties = JSONObject()

    override
    var jsonViewProperties: JSONObject
        get() = pvtJsonViewProperties
        set(value) { pvtJsonViewProperties = value }

    override var currentHeight = 0
    override var currentWidth = 0

    constructor(context: Context, jsonViewProperties: JSONObject) : super(context) {
        // The adapter has to be an IOVerticalListAdapter because pushView and removeSubview cast
        // it to that type.
        this.adapter = IOVerticalListAdapter()
        this.jsonViewProperties = jsonViewProperties

        // optInt gives 0 when "id" is missing, so the scroll events would then be sent for view 0.
        val viewId = jsonViewProperties.optInt("id")

        // Forwards scroll positions to the web view as 'onScroll' events
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Children are the visible rows only, so child 0 is the first visible row. With no
                // rows it is null, org.json drops the key and the event carries no scrollPosition.
                val scrollPosition = lw.getChildAt(0)?.top
                // lastVisibleIndex is one past the last visible row: if the first visible row is 3
                // and 4 rows are visible, the value sent is 7.
                val dataObject = JSONObject().put("firstVisibleIndex", firstVisibleItem)
                        .put("lastVisibleIndex", firstVisibleItem + visibleItemCount)
                        .put("scrollPosition", scrollPosition)

                (context as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        // evaluateJavascript exists only from KitKat on, so older devices run the
                        // same call as a javascript: URL. dataObject is turned into JSON text,
                        // which reads as an object literal in the script.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            JSInterface.webView.evaluateJavascript("nativeEventTrigger(" + viewId + ", 'onScroll', " + dataObject + ")", null)
                        } else {
                            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + viewId + ", 'onScroll', " + dataObject + ")")
                        }
                    }
                })
            }

            override fun onScrollStateChanged(lw: AbsListView, scrollState: Int) {
            }
        })
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The view reports itself to onLayoutDidChange after every layout pass, whether or not
        // anything changed.
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super<IOViewComponent>.configureView(v, viewProperties)
        val styles = viewProperties.optJSONObject("styles")
        val background = styles?.optJSONObject("background")
        // parseColor throws IllegalArgumentException for an unrecognised color string.
        // A missing or empty color leaves the current background unchanged.
        background?.optString("color")?.takeIf { it.isNotEmpty() }?.let { setBackgroundColor(Color.parseColor(it)) }
        // layoutParams must already be set when this runs, because its fields are written here.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * Unlike removeSubview, this updates the adapter on the caller's thread.
     */
    override fun pushView(view: View) {
        (adapter as IOVerticalListAdapter).pushView(view)
        (adapter as IOVerticalListAdapter).notifyDataSetChanged()
    }

    override fun removeSubview(v: View) {
        (context as MainActivity).runOnUiThread(object : Runnable {
            override fun run() {
                if (v != null) {
                    (this@IOVerticaList.adapter as IOVerticalListAdapter).removeView(v)
                    (this@IOVerticaList.adapter as IOVerticalListAdapter).notifyDataSetChanged()
                } else {
                    Log.d("ListV", "no child")
                }
            }
        })
    }
}
