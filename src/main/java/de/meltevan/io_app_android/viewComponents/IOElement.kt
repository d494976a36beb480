/*
 * A card view that hosts JSON-described child views inside one full-size RelativeLayout and styles
 * itself from a JSON properties object. The constructor adds mainLayout and applies any background
 * color. pushView turns each child's styles.layout edges and sizes into RelativeLayout params in
 * pixels. configureView then applies background, border and corner radius. localBgColor and
 * borderRadius persist between configureView calls, so a later call that omits them reuses the
 * earlier values. Each layout pass is reported through onLayoutDidChange.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.View
import android.widget.RelativeLayout

import com.google.android.material.card.MaterialCardView

import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable

import org.json.JSONObject

class IOElement(context: Context, jsonViewProperties: JSONObject) : MaterialCardView(context), SubviewsAddable, IOViewComponent {

    override var jsonViewProperties = jsonViewProperties
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    val TAG = "IOElement"

    /**
     * Last non-empty background color seen by configureView; the first call that gives none sets
     * fully transparent "#00000000", which later calls then keep.
     */
    var localBgColor: String? = null
    val mainLayout = RelativeLayout(context)
    /**
     * Corner radius in dp, kept from the last configureView that carried borderRadius; null means
     * square corners.
     */
    var borderRadius: Int? = null

    init {
        mainLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // optInt yields 0 when the properties have no id.
        mainLayout.id = jsonViewProperties.optInt("id")

        addView(mainLayout)

        val color = jsonViewProperties
            .optJSONObject("styles")
            ?.optJSONObject("background")
            ?.optString("color")

        if (!color.isNullOrEmpty()) {
            this.setBackgroundColor(Color.parseColor(color))
            mainLayout.setBackgroundColor(Color.parseColor(color))
        }

        // Zero stroke and elevation leave a flat, borderless card until configureView sets a
        // border.
        this.setStrokeWidth(0)
        this.cardElevation = 0f
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Runs after super.onLayout, so children are already placed when the hook is called.
        this.onLayoutDidChange(this)
    }

    override fun pushView(view: View) {
        // Views that are not IOViewComponent, or that have no styles.layout object, return here
        // and are never added.
        val layout = (view as? IOViewComponent)
            ?.jsonViewProperties
            ?.optJSONObject("styles")
            ?.optJSONObject("layout") ?: return

        // Both axes start at MATCH_PARENT, so an axis that matches none of the cases below fills
        // the parent.
        val param = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        // We add the view's frame depending on the provided layout
        val top = layout.opt("top")
        val bottom = layout.opt("bottom")
        val left = layout.opt("left")
        val right = layout.opt("right")
        val height = layout.opt("height")
        val width = layout.opt("width")

        // Values must be JSON numbers, because the Number casts throw ClassCastException
        // otherwise. For example, left 16 and right 16 give margins of dpToPx(16) each, and the
        // view stretches between them.
        if (left != null && right != null) {
            // If given a metric for the left and right side, we ignore the width of our view,
            // setting it to be flexible
            param.leftMargin = dpToPx((left as Number).toInt())
            param.rightMargin = dpToPx((right as Number).toInt())
        } else if (left != null && width != null) {
            param.leftMargin = dpToPx((left as Number).toInt())
            param.width = dpToPx((width as Number).toInt())
        } else if (right != null && width != null) {
            // Without this rule, RelativeLayout places the view at the left edge and the right
            // margin has no anchor.
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            param.rightMargin = dpToPx((right as Number).toInt())
            param.width = dpToPx((width as Number).toInt())
        }

        if (top != null && bottom != null) {
            // If given a metric for the top and bottom side, we ignore the height of our view,
            // setting it to be flexible
            param.topMargin = dpToPx((top as Number).toInt())
            param.bottomMargin = dpToPx((bottom as Number).toInt())
        } else if (top != null && height != null) {
            param.topMargin = dpToPx((top as Number).toInt())
            param.height = dpToPx((height as Number).toInt())
        } else if (bottom != null && height != null) {
            // Anchors the view to the parent's bottom edge so that bottomMargin measures from
            // there.
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            param.bottomMargin = dpToPx((bottom as Number).toInt())
            param.height = dpToPx((height as Number).toInt())
        }

        mainLayout.addView(view, param)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        // Runs the interface's default configuration before the card-specific styling below.
        super<IOViewComponent>.configureView(v, viewProperties)

        val color = viewProperties
            .optJSONObject("styles")
            ?.optJSONObject("background")
            ?.opt("color")
            ?.toString()

        if (!color.isNullOrEmpty()) {
            this.setBackgroundColor(Color.parseColor(color))
            mainLayout.setBackgroundColor(Color.parseColor(color))
        }

        val styles = viewProperties.optJSONObject("styles")

        val bgColor = styles
            ?.optJSONObject("background")
            ?.optString("color")

        // A missing or empty color keeps the previous localBgColor.
        if (!bgColor.isNullOrEmpty()) {
            localBgColor = bgColor
        } else if (localBgColor == null) {
            localBgColor = "#00000000"
        }

        styles?.optJSONObject("border")?.let {
            // optInt gives 0 when width is absent, which removes the stroke.
            this.setStrokeWidth(dpToPx(it.optInt("width")))
        }

        styles?.optString("borderColor")
            ?.takeUnless { it.isNullOrEmpty() }
            ?.let {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                this.setStrokeColor(Color.parseColor(it))
            }


        // Only a present key updates borderRadius, so configure calls without it keep the earlier
        // radius.
        if (styles?.opt("borderRadius") != null) {
            this.borderRadius = styles.optInt("borderRadius")
        }

        val cornerRadius = borderRadius
        if (cornerRadius != null) {

            // Uniform border radius in all 4 corners
            val radiusPx = dpToPx(cornerRadius).toFloat()
            // Each corner takes an x and a y radius; with borderRadius 8, all eight entries are
            // dpToPx(8).
            val radii = floatArrayOf(
                radiusPx, radiusPx,  // top-left
                radiusPx, radiusPx,  // top-right
                radiusPx, radiusPx,  // bottom-right
                radiusPx, radiusPx   // bottom-left
            )

            // A null inset makes the shape solid; this replaces the card background, and
            // mainLayout is cleared so its square color does not cover the rounded corners.
            val backgroundDrawable = ShapeDrawable(RoundRectShape(radii, null, null))
            backgroundDrawable.paint.color = Color.parseColor(localBgColor)
            this.background = backgroundDrawable
            mainLayout.setBackgroundColor(Color.TRANSPARENT)
        } else {
            // With square corners, the card and mainLayout both take localBgColor.
            this.setBackgroundColor(Color.parseColor(localBgColor))
            mainLayout.setBackgroundColor(Color.parseColor(localBgColor))
        }
    }
}
