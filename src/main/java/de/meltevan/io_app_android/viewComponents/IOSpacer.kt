/*
 * A plain View that the web layer places as an empty block; its only configurable look is a
 * background color. Like the slider, it passes each layout to the interface's onLayoutDidChange
 * handler.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.view.View

import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

class IOSpacer constructor(context: Context?, jsonViewProperties: JSONObject) : View(context), IOViewComponent {

    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    override var jsonViewProperties: JSONObject = jsonViewProperties


    override  fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }
    override fun configureView(v: View, viewProperties: JSONObject) {
        // Runs the interface's shared configuration before the color is applied.
        super<IOViewComponent>.configureView(v, viewProperties)
        val styles = viewProperties.optJSONObject("styles")
        val color = styles?.optJSONObject("background")?.optString("color")
        // Without a color, the background from an earlier call stays.
        if (!color.isNullOrEmpty())
        {
            this.setBackgroundColor(Color.parseColor(color))
        }
    }

}
