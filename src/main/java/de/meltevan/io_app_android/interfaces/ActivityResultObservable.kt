/*
 * Contract for objects that let ActivityResultObserver instances register and unregister.
 */
package de.meltevan.io_app_android.interfaces

interface ActivityResultObservable {

    fun addObserver(activityResultObserver: ActivityResultObserver);

    fun removeObserver(activityResultObserver: ActivityResultObserver);

}
