/*
 * A vertical scroll container that reports its first child's size and its scroll offset to
 * JavaScript. When configureView gets a "scrollPosition" of "end", it scrolls to the bottom,
 * reports the new state and calls the script callback named by "callbackId". Every scroll change
 * goes through updateScrollToJS. That method sends a delegate message only when a cached value has
 * changed, and sends an onScroll event only while enableScrollTrigger is set.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ScrollView
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable
import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONObject

class IOVerticalScroll: ScrollView, SubviewsAddable, IOViewComponent {
    override var jsonViewProperties = JSONObject()
    override var currentWidth = 0
    override var currentHeight = 0

    /**
     * These hold the values last sent to JavaScript, so that identical states are not reported
     * twice.
     */
    var scrollHeight = 0
    var scrollWidth = 0
    var scrollLeft = 0
    var scrollTop = 0

    /**
     * This starts false and in this class becomes true only one second after an "end" scroll has
     * run.
     */
    var enableScrollTrigger = false

    constructor(context: Context, propertyData: JSONObject): super(context) {
        jsonViewProperties = propertyData
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        if (viewProperties.opt("scrollPosition") != null) {
            when(viewProperties.optString("scrollPosition")) {
                "end" -> {
                    // Posting defers the scroll until queued layout has run, so fullScroll sees
                    // the child's real height.
                    this.post {
                        this.fullScroll(View.FOCUS_DOWN)
                        updateScrollToJS()

                        // optInt yields 0 when "callbackId" is absent, so callback "0" is then
                        // called.
                        val callbackId = viewProperties.optInt("callbackId")
                        JSInterface.callJSCallback(callbackId.toString(), JSONObject())

                        // Suppress onScroll events caused by the programmatic scroll for a moment
                        enableScrollTrigger = false
                        Handler().postDelayed({
                            enableScrollTrigger = true
                        }, 1000)
                    }
                }
            }
        }
    }

    override fun pushView(v: View) {
        this.addView(v)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        this.onLayoutDidChange(this)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateScrollToJS()
    }

    internal fun updateScrollToJS() {
        // Only the first child is measured, and with no child nothing is reported.
        if (this.childCount > 0) {
            val contentView = getChildAt(0);

            // For example, scrolling from 0 to 120 with unchanged content sends scrollTop 120
            // once. A later call still at 120 sends nothing.
            if (scrollHeight != contentView.height || scrollWidth != contentView.width || scrollTop != scrollY || scrollLeft != scrollX) {
                scrollHeight = contentView.height
                scrollWidth = contentView.width
                scrollTop = scrollY
                scrollLeft = scrollX

                val scrollParam = JSONObject()
                    .put("scrollWidth", scrollWidth)
                    .put("scrollHeight", scrollHeight)
                    .put("scrollTop", scrollTop)
                    .put("scrollLeft", scrollLeft)
                    .put("viewId", jsonViewProperties.optInt("id"))

                JSInterface.callJSDelegate("JSViewClientDelegate", "onNativeScrollViewLayoutDidChange", scrollParam)

                if (enableScrollTrigger) {
                    JSInterface.webView.loadUrl("javascript:nativeEventTrigger(" + jsonViewProperties.optInt("id") + ", 'onScroll', null)")
                }
            }

        }
    }
}
