package de.meltevan.io_app_android.services

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

class SvgToImageJsInterface(private val mContext: Context) {
    /** Receives rendered image data from the web page, caches it and hands it to the waiting callback */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun jsPostMessage(identifier: String, json: String) {
        // Malformed JSON throws JSONException here. WebView calls this method on a background
        // thread, not the main thread.
        val jsonObject: JSONObject = JSONObject(json)
        val callId = jsonObject.optInt("callId")
        val key = jsonObject.optString("key")
        val imgData = jsonObject.optString("imgData")
        // An unknown callId is ignored and nothing is cached. A missing callId reads as 0.
        if(SvgToImage.callbackDictionary.containsKey(callId) && SvgToImage.callbackDictionary[callId] != null) {
            PersistedFileStorage.set(key, imgData)
            SvgToImage.callbackDictionary.remove(callId)?.invoke(imgData)
        }
    }
}
