/*
 * Calls nativeAlertResponse in the WebView with the listener's view and alert ids and the response
 * 'cancel'.
 */
package de.meltevan.io_app_android.services

class AlertCancelRunnable(private val listener: AlertCancelClickListener) : Runnable {

    override fun run() {
        JSInterface.webView.loadUrl("javascript:nativeAlertResponse('" + listener.viewId +
                "', '" + listener.alertId + "', 'cancel')")
    }
}
