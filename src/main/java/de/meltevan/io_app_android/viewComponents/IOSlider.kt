/*
 * Wraps a SeekBar in a flex container so the web layer can show a slider and receive its changes.
 * The init block sets the colors and the 0–100 range, and it wires a listener that calls the
 * page's nativeEventTrigger with this view's id. configureView then applies the properties sent
 * for the view: the value, the track tint, the background and the corner rounding. The last
 * background color is kept between calls.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar

import com.google.android.flexbox.FlexboxLayout

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface

import org.json.JSONObject

class IOSlider constructor(context: Context, jsonViewProperties: JSONObject) : FlexboxLayout(context), IOViewComponent {
    /**
     * Background color kept across configureView calls, so a later config without a color reuses
     * the previous one; it falls back to transparent when none was ever given.
     */
    var localBgColor: String? = null
    val TAG:String = "IOSlider"
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    val slider = SeekBar(context)
    /**
     * Backing store for jsonViewProperties; the init block fills it from the constructor argument.
     */
    private var pvtJsonViewProperties = JSONObject()

    override var jsonViewProperties: JSONObject
        get() {
            return pvtJsonViewProperties
        }
        set(value) {
            pvtJsonViewProperties = value
        }
    override  fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs after Flexbox has placed the children, so the handler sees this view's final
        // bounds.
        onLayoutDidChange(this)

    }
    init {
        this.jsonViewProperties = jsonViewProperties

        slider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT)
        slider.thumb.colorFilter = PorterDuffColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
        slider.progressDrawable.colorFilter = PorterDuffColorFilter(Color.parseColor("#00B6F1"), PorterDuff.Mode.SRC_ATOP)

        // SeekBar.min exists only from API 26; on older versions the minimum stays at its default
        // of zero, so the range is 0–100 either way.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            slider.min = 0
        }
        slider.max = 100
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                Log.d(TAG, "viewProperties " + progress)
                // Report the new value to the web layer as an onChange event
                (context as MainActivity).runOnUiThread {

                    val json = JSONObject()
                    json.put("value", progress)
                    // For progress 42 the script run is nativeEventTrigger(<id>, 'onChange',
                    // {"value":42}).
                    JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${this@IOSlider.id}, 'onChange', $json)")
                }
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        addView(slider)

    }
    override fun configureView(v:View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        Log.d(TAG, "viewProperties ${viewProperties}")
        val styles = viewProperties.optJSONObject("styles")
        // optInt gives 0 when the key is missing, so the opt check below decides whether a value
        // was really sent; if it was not, the current progress stays.
        val sliderVal = viewProperties.optInt("sliderValue")
        if (viewProperties.opt("sliderValue") != null)
        {
            Log.d("CRP", "slider value ${sliderVal}")
            // Setting progress also runs the listener above, so this value is reported to the web
            // layer as well.
            slider.progress = sliderVal
        }
        var color: String?

        val customProps = viewProperties.optJSONObject("customProps")

        if (customProps != null)
        {
            // Only customProps.styles.minimumTrackTintColor recolors the progress drawable; an
            // empty or missing value keeps the init color.
            color = customProps.optJSONObject("styles")?.optString("minimumTrackTintColor")
            if (!color.isNullOrEmpty())
            {
                slider.progressDrawable.colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
            }
        }

        color = styles?.optJSONObject("background")?.optString("color")
        if (!color.isNullOrEmpty())
        {
            this.localBgColor = color
        } else if (this.localBgColor == null)
        {
            this.localBgColor = "#00000000"
        }

        // optInt returns 0 when borderRadius is absent, so radius is null only when styles itself
        // is missing, and then no background is set.
        val radius = styles?.optInt("borderRadius")

        if (radius != null) {
            if (radius > 0){
                // Any positive borderRadius gives the same 13 dp corners; the value only picks
                // rounded over square.
                var rad = dpToPx(13).toFloat()
                Log.d("IOSlider", "borderRadius ${rad}")

                // Eight equal radii, an x and y pair for each corner, with no inner rectangle, so
                // the shape is filled.
                val shape = RoundRectShape(floatArrayOf(rad, rad, rad, rad, rad, rad, rad, rad), null, null)
                val rect = ShapeDrawable(shape)
                // The container is made transparent so only the rounded shape behind the slider
                // shows color.
                this.setBackgroundColor(Color.parseColor("#00000000"))
                rect.paint.setColor(Color.parseColor(localBgColor))
                slider.setBackground(rect)
            }else {
                slider.setBackgroundColor(Color.parseColor(localBgColor))
            }
        }
    }
}
