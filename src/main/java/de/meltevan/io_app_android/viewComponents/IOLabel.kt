/*
 * Provides a TextView whose content and look come from JSON view properties. configureView sets
 * the text from HTML or plain text, then the font size, color and alignment, then a background
 * that is either a flat color or a rounded ShapeDrawable. Alignment, background color and corner
 * radius are kept in fields across calls. Each update therefore changes only what its properties
 * name and reuses the earlier values for the rest.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.TextView

import de.meltevan.io_app_android.interfaces.IOViewComponent

import org.json.JSONObject

class IOLabel(context: Context?, jsonViewProperties: JSONObject): TextView(context),IOViewComponent {
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    override var jsonViewProperties: JSONObject = JSONObject()
    var localBgColor:String? = null;
    /**
     * Once set, the corner radius persists across configureView calls until a new borderRadius
     * arrives.
     */
    var borderRadius:Int? = null
    // The alignment last applied, one of View's TEXT_ALIGNMENT_ values
    var lastTextAlignment:Int? = null;
    init {
         this.jsonViewProperties = jsonViewProperties
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passes each layout pass on to onLayoutDidChange once the TextView's own layout has
        // finished.
        this.onLayoutDidChange(this)
    }
    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        val html = viewProperties.optString("html")
        val text = viewProperties.optString("text");
        // HTML takes precedence over text. optString yields "" for a missing key and "null" for a
        // JSON null, so both count as absent; on Android N and later the compact HTML mode is
        // used.
        if(html != null && html.length > 0 && html != "null") {

            this.text = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(html)
            }
        } else if(text != "null" && viewProperties.opt("text") != null){
            this.text = text;
        }
        val styles = viewProperties.optJSONObject("styles")
        val fontSize = styles?.optDouble("fontSize")
        // optDouble returns NaN when fontSize is missing or not numeric, so NaN leaves the size
        // unchanged; the float is read in sp.
        if(fontSize != null && !fontSize.isNaN()) {
            setTextSize(fontSize.toFloat())
        }
        val textColor = styles?.optString("textColor")
        // An empty string means no textColor was given.
        if(textColor != null && textColor.length > 0){
            setTextColor(Color.parseColor(textColor))
        }


        setGravity(Gravity.CENTER)
        // A missing or unknown textAlign keeps the previous alignment; with none ever set,
        // TEXT_ALIGNMENT_TEXT_START is applied.
        val tAlign = styles?.optString("textAlign").let{
            // optString returns "" for a missing key, so it is null only when styles itself is
            // null, and "" falls into the else branch.
            if(it != null) {
                when(it) {
                    "left" -> View.TEXT_ALIGNMENT_TEXT_START
                    "right" -> View.TEXT_ALIGNMENT_TEXT_END
                    "center" -> View.TEXT_ALIGNMENT_CENTER
                    else -> lastTextAlignment
                }
            } else {
                lastTextAlignment
            }

        }

        // A stored null keeps the TEXT_START fallback for later calls; e.g. "right" followed by a
        // call without textAlign stays TEXT_END.
        lastTextAlignment = tAlign
        setTextAlignment(tAlign ?: View.TEXT_ALIGNMENT_TEXT_START)

        // Same order as the alignment: non-empty color, then the previous color, then transparent.
        localBgColor = styles?.optJSONObject("background")?.optString("color").let{
            if(!it.isNullOrEmpty()) {
                it
            } else if(localBgColor == null){
                "#00000000"
            } else {
                localBgColor
            }
        }
        if (styles != null && styles.opt("borderRadius") != null) {
            // optInt gives 0 for a value that is not a number, which draws square corners.
            borderRadius = styles.optInt("borderRadius")
        }


        if(borderRadius != null) {
            // The radius in px fills all eight values, an x and a y radius for each corner; the
            // shape is painted with localBgColor and becomes the background.
            val round = dpToPx(borderRadius!!).toFloat()
            // Create the ShapeDrawable that we set as our background
            val shape = ShapeDrawable(  RoundRectShape(floatArrayOf(round,round,round,round,round,round,round,round), null, null))
            setBackgroundColor(Color.parseColor("#00000000"))
            shape.paint.setColor(Color.parseColor(localBgColor))
            background=shape
        } else {
            // Without a radius the view gets a flat fill of localBgColor.
            setBackgroundColor(Color.parseColor(localBgColor))
        }
    }

    private fun setText(text: String) {
        if(text != "Dev Settings") {
            this.text = text
        }
    }
}
