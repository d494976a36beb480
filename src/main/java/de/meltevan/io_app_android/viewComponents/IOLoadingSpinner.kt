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

/**
 * Overlays a dimming layer with a centred large spinner on a given FrameLayout. The grey default
 * colour can be replaced by styles.background.color.
 */
class IOLoadingSpinner(context: Context, jsonViewProperties: JSONObject) : ProgressBar(context), IOViewComponent{

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    
    val TAG = "IOProgressBar"
    
    var spinnerFL : RelativeLayout? = null
    var lsbgColor: Int = Color.parseColor("#80CACACA")

    init {
        this.jsonViewProperties = jsonViewProperties
        val stylesObj = jsonViewProperties.optJSONObject("styles")
        val bgObj = stylesObj?.optJSONObject("background")
        val bgFrame = bgObj?.optString("color")
        // Only a non-empty colour string replaces the default. Color.parseColor throws
        // IllegalArgumentException on an unknown format.
        if (bgFrame.isNullOrEmpty() == false){
            lsbgColor = Color.parseColor(bgFrame)
        }       
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    fun showSpinner(thisView: View?){
        (context as MainActivity).runOnUiThread{
            // Any other view gets no overlay, and spinnerFL keeps its previous value.
            if (thisView is FrameLayout){
                spinnerFL = RelativeLayout(this.context)
                spinnerFL!!.visibility = View.VISIBLE
                spinnerFL!!.setBackgroundColor(lsbgColor)
                // A clickable full-size overlay consumes touches, so views underneath cannot be
                // tapped while it is shown.
                spinnerFL!!.isClickable = true
                var spinnerFLParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                spinnerFLParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                // ScrollView extends FrameLayout, so it passes the check above. A ScrollView
                // accepts only one direct child, so the overlay goes into that child instead.
                if (thisView is ScrollView){
                    val scrollViewSubview = thisView.children.firstOrNull()
                    if (scrollViewSubview is FrameLayout){
                        Log.d("IOLoadingSpinner", "adding to subview")
                        scrollViewSubview.addView(spinnerFL!!, spinnerFLParams)
                    }
                }else{
                    thisView.addView(spinnerFL!!, spinnerFLParams)
                }

                val pb = ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge)
                pb.isIndeterminate = true
                pb.visibility = View.VISIBLE
                pb.isClickable = true

                // These sizes are pixels, not dp.
                var pbParams = RelativeLayout.LayoutParams(100, 100)
                pbParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                spinnerFL!!.addView(pb, pbParams)
            }

        }
    }

    fun hideSpinner() {
        (context as MainActivity).runOnUiThread{
            // Removes the overlay last created by showSpinner. Does nothing if none was created or
            // it is already detached.
            spinnerFL?.let {
                val parent = it.parent as? ViewGroup
                parent?.removeView(it)
            }
        }
    }
}
