/*
 * Default helpers that let implementing classes send results to JavaScript through JSInterface,
 * with errors packed as a JSONObject holding error and errorMessage.
 */
package de.meltevan.io_app_android.services.deviceInterfaces.extensions

import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONObject

interface HwInterface {
    fun callJSDelegate (identifier: String, callbackId: String, param: JSONObject) {
        JSInterface.callJSDelegate(
            identifier,
            callbackId,
            param
        )
    }

    fun callJsCallback (callbackId: Int?, param: JSONObject) {
        // A null id sends nothing; otherwise the Int goes out as its decimal string, so 42 becomes
        // "42".
        callbackId?.let {
            JSInterface.callJSCallback(
                "$callbackId",
                param
            )
        }
    }

    fun errorCallback (callbackId: Int?, error: String, errorMessage: String) {
        val errorMsg = JSONObject()
        errorMsg.put("error", error)
        errorMsg.put("errorMessage", errorMessage)
        callJsCallback(callbackId, errorMsg)
    }
}
