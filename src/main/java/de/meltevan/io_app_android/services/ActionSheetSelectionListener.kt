/*
 * Receives the index picked in an action sheet and schedules the reply to the web page on the main
 * activity's UI thread.
 */
package de.meltevan.io_app_android.services

import android.util.Log

import de.meltevan.io_app_android.MainActivity

class ActionSheetSelectionListener(private val wai: WebAppInterface,
                                   val viewId: String,
                                   val alertId: String,
                                   val actionIdList: List<String>)
    : Function1<Int, Unit> {

    /**
     * The cast requires wai.mContext to be a MainActivity, or it throws ClassCastException.
     */
    override fun invoke(which: Int) {
        Log.d("ShowActionSheet", "which ${which}")
        (wai.mContext as MainActivity).runOnUiThread(
                ActionSheetSelectionRunnable(this, which))
    }
}
