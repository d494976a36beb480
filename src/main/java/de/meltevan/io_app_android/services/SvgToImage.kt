/*
 * Turns SVG markup into image data by running a script in a hidden WebView and delivering the
 * result asynchronously. init must run first, because it creates the WebView, loads the page with
 * the svgToPng script and exposes SvgToImageJsInterface to it as "SvgToImage". Each request stores
 * its callback in callbackDictionary under the current callId and passes that id into the script.
 * The interface later looks the id up, stores the image data in PersistedFileStorage under the
 * passed key and calls the callback. The file variant checks that storage first and, on a hit,
 * answers without touching the WebView.
 */
package de.meltevan.io_app_android.services

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap

object SvgToImage {

    private lateinit var context: Context
    /**
     * Pending callbacks keyed by the callId sent to the script; the JS interface removes each
     * entry when its result arrives.
     */
    var callbackDictionary = ConcurrentHashMap<Int, ((String)->Unit)>()
    var callId = 0
    public lateinit var webView: WebView;

    public fun init(_context: Context) {
        context = _context
        webView = WebView(context)
        webView.visibility = View.GONE
        webView.settings.javaScriptEnabled = true;
        webView.settings.domStorageEnabled = true;
        webView.loadUrl("file:///android_asset/svgToBase64Script.html")
        webView.addJavascriptInterface(SvgToImageJsInterface(context), "SvgToImage")
    }

    public fun getBase64(fromSvgFile: Uri, color: String, _width: Int, _height: Int, callback: ((String)->Unit)) {
        var width = _width
        var height = _height

        // Missing sizes are filled in: 0 by 0 becomes 34 by 34, and 50 by 0 becomes 50 by 50,
        // keeping the output square.
        if(height == 0 && width == 0){
            width = 34
            height = 34
        } else if (height == 0) {
            height = width
        } else if (width == 0) {
            width = height
        }

        // The cache key combines file name, final size and color, e.g. icon.svg_34_34_red, so each
        // color and size combination is cached separately.
        val key = fromSvgFile.lastPathSegment + "_${width}_${height}_" + color
        val cachedValue = PersistedFileStorage.get(key)
        if(cachedValue.isNullOrEmpty()) {
            val file = File(fromSvgFile.path)
            if(file.exists()){
                // The whole file is used as SVG data, each line ended by a line break
                var importData = ""
                BufferedReader(InputStreamReader(FileInputStream(file))).use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        importData += line + "\n"
                        line = reader.readLine()
                    }
                }

                // Below KitKat no script runs and the callback is never called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val scriptImport =
                        "svgToPng(" + JSONObject.quote(importData.replace("##COLOR##", color)) + ", ${width}, ${height}, " + JSONObject.quote(key) + ", ${callId})";
                    // The callback is registered before the script runs so the reply can find it.
                    callbackDictionary[callId] = callback
                    webView.evaluateJavascript(scriptImport) { }
                    callId++;
                }
            }
            else {
                callback("")
            }
        }
        else {
            callback(cachedValue)
        }
    }

    public fun getBase64(fromSvgString: String, color: String, _width: Int, _height: Int, callback: ((String)->Unit)) {
        var width = _width
        var height = _height

        if(height == 0 && width == 0){
            width = 34
            height = 34
        } else if (height == 0) {
            height = width
        } else if (width == 0) {
            width = height
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val scriptImport = "svgToPng(" + JSONObject.quote(fromSvgString.replace("##COLOR##", color)) + ", ${width}, ${height}, " + "'nokey'" + ", ${callId})"
            callbackDictionary[callId] = callback
            webView.evaluateJavascript(scriptImport) { }
            callId++;
        }
    }
}
