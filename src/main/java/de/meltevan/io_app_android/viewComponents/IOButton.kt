/*
 * Material button styled from a JSON properties object in configureView, after the shared
 * IOViewComponent setup runs. The background color is kept in localBgColor across calls, so a call
 * without one reuses the last color, and the first such call gets "#00000000". Each color string
 * goes through Color.parseColor and is applied alike to every listed state.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import com.google.android.material.button.MaterialButton

import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

/**
 * A null context fails here with a NullPointerException from the !! before the button is built.
 */
class IOButton(context: Context?, jsonViewProperties: JSONObject) : MaterialButton(context!!), IOViewComponent {
    override var currentWidth = 0
    override var currentHeight = 0
    override var jsonViewProperties: JSONObject = jsonViewProperties

    var localBgColor: String? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        // optString gives an empty string for a missing key, so the text is replaced only when a
        // non-empty value is given.
        viewProperties.optString("text")?.let { if (it.isNotEmpty()) text = it }

        // optDouble returns NaN when fontSize is missing or not numeric, which the check skips;
        // the value is set as textSize, which the platform reads as scaled pixels.
        viewProperties.optJSONObject("styles")?.let { styles ->
            styles.optDouble("fontSize").takeIf { !it.isNaN() }?.let { textSize = it.toFloat() }
            styles.optString("textColor")?.let { textColorString ->
                if (textColorString.isNotEmpty()) {
                    // parseColor throws IllegalArgumentException for a string it cannot parse,
                    // such as an unknown color name.
                    setTextColor(Color.parseColor(textColorString))
                }
            }

            // A border object without width yields optInt 0, so the stroke width becomes
            // dpToPx(0).
            styles.optJSONObject("border")?.let { btnBorderProperties ->
                btnBorderProperties.optInt("width")?.let { borderWidth ->
                    strokeWidth = dpToPx(borderWidth)
                }
            }
            styles.optString("borderColor")?.let { borderColorString ->
                if (borderColorString.isNotEmpty()) {
                    strokeColor = ColorStateList(arrayOf(
                        intArrayOf(android.R.attr.state_pressed), // pressed
                        intArrayOf(android.R.attr.state_enabled), // enabled
                        intArrayOf(android.R.attr.state_focused, android.R.attr.state_pressed), // pressed and focused
                        intArrayOf(-android.R.attr.state_enabled), // disabled
                        intArrayOf() // default
                    ), intArrayOf(
                        Color.parseColor(borderColorString),
                        Color.parseColor(borderColorString),
                        Color.parseColor(borderColorString),
                        Color.parseColor(borderColorString),
                        Color.parseColor(borderColorString),
                    ))
                }
            }
            styles.optInt("borderRadius")?.let { borderRadius ->
                // the border radius is read but not applied; corners stay square
            }
        }
        // Corner radius is forced to 0 on every call, whatever the styles hold.
        cornerRadius = 0

        val bgColor: String? = viewProperties.optJSONObject("styles")?.optJSONObject("background")?.optString("color")
        // Example: a first call with no background color stores "#00000000"; a later call with
        // "#FF0000" stores that; a call after it with none keeps "#FF0000".
        if (bgColor?.isNotEmpty() == true) {
            localBgColor = bgColor
        } else if (localBgColor == null) {
            localBgColor = "#00000000"
        }

        localBgColor?.let { bgColorString ->
            backgroundTintList = ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_pressed), // pressed
                intArrayOf(android.R.attr.state_enabled), // enabled
                intArrayOf(android.R.attr.state_focused, android.R.attr.state_pressed), // pressed and focused
                intArrayOf(-android.R.attr.state_enabled), // disabled
                intArrayOf() // default
            ), intArrayOf(
                Color.parseColor(bgColorString),
                Color.parseColor(bgColorString),
                Color.parseColor(bgColorString),
                Color.parseColor(bgColorString),
                Color.parseColor(bgColorString),
            ))
        }
    }
}
