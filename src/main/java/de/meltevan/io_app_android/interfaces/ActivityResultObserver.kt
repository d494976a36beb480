package de.meltevan.io_app_android.interfaces

import android.content.Intent

/**
 * Receives the activity and permission results that MainActivity forwards to its observers.
 */
interface ActivityResultObserver {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)

}
