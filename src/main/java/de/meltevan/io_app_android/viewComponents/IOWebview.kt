/*
 * Hosts a JavaScript-enabled WebView that fills this LinearLayout and is configured from JSON view
 * properties. The WebView is created on the UI thread during construction. configureView later
 * loads a URL or an inline HTML string and can block scrolling, and each layout pass is reported
 * through onLayoutDidChange.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

class IOWebview(context: Context?, jsonViewProperties: JSONObject): LinearLayout(context), IOViewComponent {

    val TAG = "IOWebview"
    var webview: WebView? = null
    override var jsonViewProperties = JSONObject()
    override var currentHeight = 0
    override var currentWidth = 0

    init {
        this.jsonViewProperties = jsonViewProperties;
        // The context must be a MainActivity, since the cast is what lets WebView creation be
        // posted through runOnUiThread.
        var activity = context as MainActivity;

        activity.runOnUiThread {
            webview = WebView(context)
            webview!!.webViewClient = WebViewClient()
            webview!!.settings.javaScriptEnabled = true

            this.addView(webview)
            // Sizes are set after addView, which supplies the layout params these lines change.
            webview!!.layoutParams.width = LayoutParams.MATCH_PARENT
            webview!!.layoutParams.height = LayoutParams.MATCH_PARENT
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        // webview stays null until the UI-thread block in init has run, and the safe calls below
        // then skip loading.
        val customProps = viewProperties.optJSONObject("customProps");
        val sourceUrl = customProps?.optString("source") ?: "";
        val htmlString = customProps?.optString("sourceHTMLString") ?: "";
        // A non-empty source wins, so sourceHTMLString is used only when source is absent or
        // empty.
        if (sourceUrl.isNotEmpty()) {
            webview?.loadUrl(sourceUrl)
        } else if (htmlString.isNotEmpty()) {
            val encodedString = Base64.encodeToString(htmlString.toByteArray(), Base64.DEFAULT)
            webview?.loadData(encodedString, "text/html; charset=UTF-8", "base64")
        }

        // Scrolling is turned off only when isScrollEnabled is present and false, so a missing key
        // leaves it enabled.
        if (customProps != null && customProps.opt("isScrollEnabled") != null && !customProps.optBoolean("isScrollEnabled")) {
            webview?.isHorizontalScrollBarEnabled = false
            webview?.isVerticalScrollBarEnabled = false
            // Consume move events so the page cannot be scrolled
            webview?.setOnTouchListener { v, event ->
                event.action == MotionEvent.ACTION_MOVE
            }
        }
    }

}
