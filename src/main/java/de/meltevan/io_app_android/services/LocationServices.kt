/*
 * Serves location commands from the web layer: geocoding an address to coordinates, and getting
 * the device's current position once. executeCommand registers this singleton as an observer of
 * the calling activity and dispatches on the cmd field. A current-location request adds its
 * callback id to a shared pending list, asks for permission if needed, then listens on the network
 * and GPS providers. The first fix, a disabled provider or a refused permission answers every
 * pending id at once and empties the list.
 */
package de.meltevan.io_app_android.services

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.ActivityResultObservable
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.services.deviceInterfaces.extensions.HwInterface
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object LocationServices: ActivityResultObserver,HwInterface {
    private val TAG = "LocationServices"
    var mLocationManager: LocationManager? = null
    /**
     * Callback ids waiting for a position; several requests made before a fix arrives all get that
     * same fix.
     */
    var getLocationCallbackIds: MutableList<Int> = mutableListOf<Int>()
    /**
     * Minimum time between updates in milliseconds; with a distance of 0, any movement counts.
     */
    var LOCATION_REFRESH_TIME = 1000L
        private set
    val LOCATION_REFRESH_DISTANCE = 0F

    @Throws(IOException::class, JSONException::class)
    fun executeCommand(context: Context, properties: JSONObject) {
        (context as ActivityResultObservable).removeObserver(this)
        context.addObserver(this)
        // Unknown or missing cmd values do nothing.
        when (properties.optString("cmd")) {
            "getCoordinatesForAddress" -> {
                getCoordinatesForAddress(context, properties)
            }
            "getCurrentLocation" -> {
                getCurrentLocation(context, properties)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun getCoordinatesForAddress(context: Context, properties: JSONObject) {
        // A missing callbackId reads as 0 and a missing addressString as an empty string, which
        // takes the ADDRESS_UNDEFINED path.
        val callbackId = properties.optInt("callbackId")
        val addressString = properties.optString("addressString")
        if (addressString.isNullOrEmpty())
        {
            errorCallback(
                callbackId,
                "ADDRESS_UNDEFINED",
                "Address is not defined for geocoder"
            )
            return
        }

        val geocoder = Geocoder(context)
        // Asks for at most one match, so only results[0] is ever used.
        val results = geocoder.getFromLocationName(addressString, 1)

        if (results.size > 0) {
            val resultsObject = JSONObject().put("latitude", results[0].latitude).put("longitude", results[0].longitude)
            Log.d(TAG, "getCoordinatesForAddress $resultsObject")
            callJsCallback(callbackId, resultsObject)
        } else {
            errorCallback(
                callbackId,
                "ADDRESS_NOT_FOUND",
                "Address not found"
            )
        }

    }

    private fun getCurrentLocation(context: Context, properties: JSONObject) {
        val callbackId = properties.optInt("callbackId")
        getLocationCallbackIds.add(callbackId)
        mLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Check location permission
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted, request it from the user
            Log.d(TAG, "requestPermissions")
            // Only fine location is requested, and the method returns without listening; updates
            // start in onRequestPermissionsResult, and the callback id stays pending until then.
            // The context must be a MainActivity here.
            ActivityCompat.requestPermissions(
                context as MainActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                Permissions.REQUEST_ACCESS_FINE_LOCATION
            )
            return
        }
        // Both providers share one listener, so whichever reports first answers the request, and
        // removeUpdates then stops both.
        mLocationManager?.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            LOCATION_REFRESH_TIME,
            LOCATION_REFRESH_DISTANCE, mLocationListener
        );
        mLocationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            LOCATION_REFRESH_TIME,
            LOCATION_REFRESH_DISTANCE, mLocationListener
        );
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult")
    }


    private val mLocationListener: LocationListener = object : LocationListener {
        // If location is null, put with a null value leaves the key out, so callers get an object
        // without latitude or longitude.
        override fun onLocationChanged(location: Location?) {
            val result = JSONObject()
                .put("latitude", location?.latitude)
                .put("longitude", location?.longitude)
            Log.d(TAG, "onLocationChanged $result")
            for (i in 0 until getLocationCallbackIds.size) {
                callJsCallback(getLocationCallbackIds[i], result)
            }
            // Clearing after answering stops an id from being called twice by a later fix.
            getLocationCallbackIds.removeAll { true }
            mLocationManager?.removeUpdates(this)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Log.d(TAG, "onStatusChanged")
        }

        override fun onProviderEnabled(provider: String?) {
            Log.d(TAG, "onProviderEnabled")
        }

        override fun onProviderDisabled(provider: String?) {
            Log.d(TAG, "onProviderDisabled")
            // The failure goes out through callJsCallback as an object with an error key, not
            // through errorCallback; disabling either provider ends the whole request.
            var error = JSONObject().put("error", "LOCATION_DISABLED")
            for (i in 0 until getLocationCallbackIds.size) {
                callJsCallback(getLocationCallbackIds[i], error)
            }
            getLocationCallbackIds.removeAll { true }
            mLocationManager?.removeUpdates(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            Permissions.REQUEST_ACCESS_FINE_LOCATION -> {
                // True when grantResults is empty or holds only denials; each pending id then gets
                // the SYSTEM_LOCATION_SERVICES_DISABLED error.
                if (!grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    for (i in 0 until getLocationCallbackIds.size) {
                        errorCallback(
                            getLocationCallbackIds[i],
                            "SYSTEM_LOCATION_SERVICES_DISABLED",
                            "Cannot get location when the system location service is disabled"
                        )
                    }
                    getLocationCallbackIds.removeAll { true }
                } else {
                    // mLocationManager was set in getCurrentLocation before the permission
                    // request, so it is normally non-null here.
                    mLocationManager?.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        LOCATION_REFRESH_TIME,
                        LOCATION_REFRESH_DISTANCE, mLocationListener
                    );
                    mLocationManager?.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_REFRESH_TIME,
                        LOCATION_REFRESH_DISTANCE, mLocationListener
                    );
                }
            }
            else -> {
            }
        }
    }
}
