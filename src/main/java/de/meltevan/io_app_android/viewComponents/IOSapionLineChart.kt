/*
 * Hosts a transparent WebView inside a LinearLayout that shows an HTML chart and changes it
 * through JavaScript. It must be built with a MainActivity context, and the WebView is created in
 * a runnable on that activity's UI thread. configureView loads HTML when "html" is non-empty. It
 * turns "attributeUpdate" into a script that sets an attribute on one child of the body's first
 * element and rescales that child. A script runs at once after the page has become visible; before
 * that it is kept in jsCmd and replayed from onPageCommitVisible.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

class IOSapionLineChart (context: Context?, jsonViewProperties: JSONObject) : LinearLayout(context), IOViewComponent {

    /*******************************************************************************************************************
     * IO view component specific
     ******************************************************************************************************************/

    override var currentWidth = 0
    override var currentHeight = 0

    val TAG: String = "IOSapionLineChart"
    private var pvtJsonViewProperties: JSONObject = JSONObject()
    /**
     * Scripts in arrival order; entries are never removed, so a reload replays them all.
     */
    val jsCmd: MutableList<String> = mutableListOf()
    /**
     * Set true only by onPageCommitVisible and never reset, so after the first load configureView
     * runs scripts directly.
     */
    var wViewIsLoaded: Boolean = false

    override var jsonViewProperties: JSONObject
        get() = pvtJsonViewProperties
        set(value) {
            pvtJsonViewProperties = value
        }

    init {
        this.jsonViewProperties = jsonViewProperties
        (context as MainActivity).runOnUiThread(Runnable {
            // webview stays null until this runnable runs, and the ?. calls elsewhere do nothing
            // until then.
            webview = WebView(context)
            // The transparent background lets the layout behind the chart show through.
            webview!!.setBackgroundColor(Color.TRANSPARENT)
            webview!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webview!!.setWebViewClient(object: WebViewClient(){
                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    // Run the script commands queued before the page became visible
                    for (i in 0 until jsCmd.size) {
                        val elem = jsCmd[i]
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webview?.evaluateJavascript(elem) {}
                        }
                    }
                    // Set after the replay so that scripts from configureView queue until the loop
                    // ends instead of running ahead of older ones.
                    wViewIsLoaded = true
                }
            })
            webview!!.settings.javaScriptEnabled = true
            addView(webview)
            webview!!.layoutParams.width = LayoutParams.MATCH_PARENT
            webview!!.layoutParams.height = LayoutParams.MATCH_PARENT
        })
    }

    /**
     * System Methods of Android View
     *
     */
    var webview: WebView? = null

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
        // Reloaded only when the frame changed, so the queued updates are replayed at the new size.
        if (changed) webview?.reload()
    }

    /**
     * Custom
     *
     */

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        // optString returns an empty string for a missing key, so no page is loaded then.
        var htmlContent = viewProperties.optString("html")
        if (htmlContent.length > 0) {
            webview?.loadData(htmlContent, "text/html; charset=utf-8", "UTF-8")
        }

        val attributeUpdate = viewProperties.optJSONObject("attributeUpdate")
        if (attributeUpdate != null) {

            // quote makes each value a JavaScript string literal; a missing key gives Kotlin's
            // "null" text, which is quoted like any other value.
            val chartChildToUpdate = JSONObject.quote(attributeUpdate.opt("child").toString())
            val chartAttributeTag = JSONObject.quote(attributeUpdate.opt("attributeTag").toString())
            val chartAttributeData = JSONObject.quote(attributeUpdate.opt("attributeData").toString())

            // The \$ escapes leave ${wRatio} for the JavaScript template literal. For example, a
            // 482×241 body gives wRatio = hRatio = 0.5 and a stroke-width of 3 / 0.5 = 6.
            val js = "document.body.children[0].children[$chartChildToUpdate].setAttribute($chartAttributeTag, $chartAttributeData);" +
                    "var wRatio = document.body.offsetWidth / 964; " +
                    "var hRatio = document.body.offsetHeight / 482; " +
                    "document.body.children[0].children[$chartChildToUpdate].setAttribute('transform', `scale(\${wRatio} \${hRatio})`);" +
                    "document.body.children[0].children[$chartChildToUpdate].setAttribute('stroke-width', 3 / Math.max(wRatio, hRatio))"

            // Below KitKat the script is neither run nor queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (this.wViewIsLoaded) {
                        webview?.evaluateJavascript(js) {}
                    } else {
                        jsCmd.add(js)
                    }
                }
            }
        }
    }
