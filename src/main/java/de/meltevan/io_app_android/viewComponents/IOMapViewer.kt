/*
 * Embeds a Google Maps MapView that fills a LinearLayout and places markers from JSON view
 * properties. configureView reads customProps.positions and cameraZoom. Once the map is ready, it
 * clears the map, adds one marker per position and moves the camera. The lifecycle overrides pass
 * host events on to the MapView, which needs onCreate before it can draw.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import org.json.JSONObject

class IOMapViewer(context: Context?, jsonViewProperties: JSONObject) : LinearLayout(context), IOViewComponent {

    val TAG = "IOMapViewer"
    

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    
    internal var mapView: MapView?

    init {
        Log.d(TAG, "constructor ----")
        this.jsonViewProperties = jsonViewProperties
        // Created and attached here, so mapView is set from construction on even though its type
        // allows null.
        mapView = MapView(context)
        addView(mapView)
        // addView has already given the MapView LinearLayout params, so widening them here makes
        // the map fill this view.
        mapView!!.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mapView!!.layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT    

        val activity = context as MainActivity
        // The cast needs the context to be a MainActivity; this ready callback only logs.
        activity.runOnUiThread{
            mapView?.getMapAsync(OnMapReadyCallback {
                Log.d(TAG, "Map is ready")
            })
        }  

    }   
    
   

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        val customProps = viewProperties.optJSONObject("customProps")
        if (customProps != null) {
            val positions = customProps.optJSONArray("positions")
            // The zoom defaults to 15 when cameraZoom is absent; a present value is read as a
            // double and narrowed to Float.
            var zoomLevel: Float = 15F
            val zoomProp = customProps.opt("cameraZoom")
            if (zoomProp != null){
                zoomLevel = customProps.optDouble("cameraZoom").toFloat()
            }
            
            if (positions != null){
                this.mapView?.getMapAsync(OnMapReadyCallback { googleMap ->
                    googleMap.clear()
                    for (index in 0 until positions.length()){
                        val latLngJson =  positions.get(index) as? JSONObject
                        if (latLngJson == null){
                            continue //next iteration
                        }
                        val latitude = latLngJson.optDouble("latitude")
                        val longitude = latLngJson.optDouble("longitude")
                        val posLatLng = LatLng(latitude, longitude)
                        googleMap.addMarker(MarkerOptions().position(posLatLng))
                        // The camera moves on every pass, so it ends on the last valid position:
                        // for positions A then B at zoom 15, the view settles on B at 15.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posLatLng, zoomLevel))
                    }
                })
            }                       
        }
    }

    override fun onCreate(v: View, savedInstanceState: Bundle?) {
        // savedInstanceState may be null on first creation; MapView accepts that.
        super.onCreate(v, savedInstanceState)
        mapView?.onCreate(savedInstanceState)
    }

    override fun onStart(v: View) {
        mapView?.onStart()
    }

    override fun onResume(v: View) {
        mapView?.onResume()
    }

    override fun onPause(v: View) {

    }

    override fun onStop(v: View) {
        mapView?.onStop()
    }

    override fun onDestroy(v: View) {
        mapView?.onDestroy()
    }

    override fun onSaveInstanceState(v: View, savedInstanceState: Bundle?) {
        mapView?.onSaveInstanceState(savedInstanceState)
    }

    override fun onLowMemory(v: View) {
        mapView?.onLowMemory()
    }

}
