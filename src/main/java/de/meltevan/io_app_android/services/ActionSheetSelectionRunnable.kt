/*
 * Sends the chosen action back to the web page by evaluating a JavaScript call on the shared
 * WebView.
 */
package de.meltevan.io_app_android.services

class ActionSheetSelectionRunnable(private val listener: ActionSheetSelectionListener,
                                   private val selectedIndex: Int) : Runnable {

    override fun run() {
        // Index 1 with actions [a, b] calls nativeAlertResponse('view', 'alert', 'b'); an index
        // outside the list throws IndexOutOfBoundsException.
        JSInterface.webView.loadUrl("javascript:nativeAlertResponse('" + listener.viewId +
                "', '" + listener.alertId +
                "', '" + listener.actionIdList[selectedIndex] + "')")
    }
}
