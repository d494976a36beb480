/*
 * Handles the confirm button of a native alert by posting, on the main activity's UI thread, a
 * runnable that reports 'ok'.
 */
package de.meltevan.io_app_android.services

import android.content.DialogInterface

import de.meltevan.io_app_android.MainActivity

class AlertOkClickListener(private val wai: WebAppInterface,
                           val viewId: String,
                           val alertId: String)
    : DialogInterface.OnClickListener {

    /**
     * The which argument is ignored; wai.mContext must be a MainActivity.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        (wai.mContext as MainActivity).runOnUiThread(
                AlertOkRunnable(this))
    }
}
