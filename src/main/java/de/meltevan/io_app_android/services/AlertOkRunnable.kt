/*
 * Calls nativeAlertResponse in the WebView with the listener's view and alert ids and the response
 * 'ok'.
 */
package de.meltevan.io_app_android.services

class AlertOkRunnable(private val listener: AlertOkClickListener) : Runnable {

    override fun run() {
        JSInterface.webView.loadUrl("javascript:nativeAlertResponse('" + listener.viewId +
                "', '" + listener.alertId + "', 'ok')")
    }
}
