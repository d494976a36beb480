/*
 * Request codes for permission and activity results; each must stay distinct.
 */
package de.meltevan.io_app_android.services

object Permissions {
    const val REQUEST_CAMERA = 1
    const val REQUEST_GALLERY = 2
    const val REQUEST_ENABLE_BT = 3
    const val REQUEST_ACCESS_FINE_LOCATION = 4
}
