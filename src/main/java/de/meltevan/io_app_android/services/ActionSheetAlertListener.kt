/*
 * Forwards a dialog item click to the selection listener, passing only the index and ignoring the
 * dialog.
 */
package de.meltevan.io_app_android.services

import android.content.DialogInterface

class ActionSheetAlertListener(
        private val onClickListener: ActionSheetSelectionListener) :
        DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        onClickListener.invoke(which)
    }
}
