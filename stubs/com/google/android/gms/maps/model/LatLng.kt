// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model), used because the map
// renderer needs Google Play services (see MapView.kt). Plain values: a position and a marker's options.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(latLng: LatLng): MarkerOptions {
        position = latLng
        return this
    }
}
