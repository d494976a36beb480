// Stand-in for Google Maps (com.google.android.gms.maps), used because its renderer lives in Google
// Play services, which no machine here has. MapView is a plain view whose getMapAsync calls back on
// the main looper with a GoogleMap that keeps its markers and its camera; nothing is drawn.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class MapView(context: Context?) : FrameLayout(context) {
    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // The lifecycle calls matter only to the real renderer.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle?) {}
    fun onLowMemory() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMap {
    val markers = ArrayList<MarkerOptions>()
    var cameraPosition: LatLng? = null
        private set
    var zoom = 0f
        private set

    fun clear() {
        markers.clear()
    }

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.target
        zoom = update.zoom
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
