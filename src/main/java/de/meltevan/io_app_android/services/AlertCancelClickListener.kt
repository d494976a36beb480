/*
 * Handles the cancel button of a native alert by posting a runnable that reports 'cancel' for this
 * view and alert to the page.
 */
package de.meltevan.io_app_android.services

import android.content.DialogInterface

import de.meltevan.io_app_android.MainActivity

class AlertCancelClickListener(private val wai: WebAppInterface,
                               val viewId: String,
                               val alertId: String)
    : DialogInterface.OnClickListener {

    /**
     * The which argument is ignored, and wai.mContext must be a MainActivity.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        (wai.mContext as MainActivity).runOnUiThread(
                AlertCancelRunnable(this))
    }
}
