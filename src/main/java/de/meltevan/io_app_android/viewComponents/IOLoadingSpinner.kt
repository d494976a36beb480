/*
 * Shows a blocking loading overlay over a FrameLayout parent. The styles.background.color entry of
 * the JSON properties sets the overlay tint. showSpinner lays a full-size tinted layer holding a
 * large indeterminate ProgressBar over that parent, and hideSpinner later detaches it. Both
 * methods run on the UI thread of the hosting MainActivity and share only the spinnerOverlay
 * reference.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.core.view.children
import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import org.json.JSONObject

class IOLoadingSpinner(context: Context, jsonViewProperties: JSONObject) : ProgressBar(context), IOViewComponent{

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    
    val TAG = "IOProgressBar"
    
    var spinnerOverlay : RelativeLayout? = null
    /**
     * Default tint in #AARRGGBB form; alpha 0x80 leaves the content below partly visible.
     */
    var lsbgColor: Int = Color.parseColor("#80CACACA")

    init {
        this.jsonViewProperties = jsonViewProperties
        val stylesObj = jsonViewProperties.optJSONObject("styles")
        val bgObj = stylesObj?.optJSONObject("background")
        val bgColor = bgObj?.optString("color")
        // A null or empty colour keeps the default; any other string goes to Color.parseColor,
        // which throws IllegalArgumentException if it cannot parse it.
        if (bgColor.isNullOrEmpty() == false){
            lsbgColor = Color.parseColor(bgColor)
        }       
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    /**
     * Each call builds a new overlay and overwrites spinnerOverlay, so hideSpinner removes only
     * the latest one; the cast throws unless the context is a MainActivity.
     */
    fun showSpinner(parentView: View?){
        (context as MainActivity).runOnUiThread{
            // Any other view gets no overlay, and spinnerOverlay keeps its previous value.
            if (parentView is FrameLayout){
                spinnerOverlay = RelativeLayout(this.context)
                spinnerOverlay!!.visibility = View.VISIBLE
                spinnerOverlay!!.setBackgroundColor(lsbgColor)
                // A clickable overlay takes the touches, so views underneath cannot be tapped
                // while it shows.
                spinnerOverlay!!.isClickable = true
                var spinnerOverlayParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                spinnerOverlayParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                // ScrollView is itself a FrameLayout, so it reaches this branch; the overlay then
                // goes into the ScrollView's first child, and only if that child is a FrameLayout.
                if (parentView is ScrollView){
                    val scrollViewSubview = parentView.children.firstOrNull()
                    if (scrollViewSubview is FrameLayout){
                        Log.d("IOLoadingSpinner", "adding to subview")
                        scrollViewSubview.addView(spinnerOverlay!!, spinnerOverlayParams)
                    }
                }else{
                    parentView.addView(spinnerOverlay!!, spinnerOverlayParams)
                }

                val pb = ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge)
                pb.isIndeterminate = true
                pb.visibility = View.VISIBLE
                pb.isClickable = true

                var pbParams = RelativeLayout.LayoutParams(100, 100)
                pbParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                spinnerOverlay!!.addView(pb, pbParams)
            }

        }
    }

    fun hideSpinner() {
        (context as MainActivity).runOnUiThread{
            // Does nothing if no overlay exists or it is already detached; the reference is not
            // cleared after removal.
            spinnerOverlay?.let {
                val parent = it.parent as? ViewGroup
                parent?.removeView(it)
            }
        }
    }
}
