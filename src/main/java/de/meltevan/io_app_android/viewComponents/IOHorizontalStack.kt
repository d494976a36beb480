/*
 * Shows a rounded card holding a row-direction FlexboxLayout. All child views and padding go to
 * that inner layout rather than the card itself. configureView reads the "styles" object of the
 * view properties to set visibility, child alignment, border, corner radius and background.
 * borderRadius and localBgColor keep their values across configureView calls, so a later call that
 * omits them reuses the earlier ones. Lifecycle callbacks are passed on to each direct child that
 * implements IOViewComponent.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.children

import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView

import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable

import org.json.JSONObject

/**
 * HorizontalStack
 * @param context
 * @param jsonViewProperties JSONObject
 * @constructor
 * @description HorizontalStack  component container, a MaterialCardView wrapping a row oriented com.google.android.flexbox.FlexboxLayout
 */
class IOHorizontalStack(context: Context, override var jsonViewProperties: JSONObject) : MaterialCardView(context), SubviewsAddable, IOViewComponent {
    /**
     * Stays null until a "borderRadius" style is seen; null selects the plain-color background
     * instead of a rounded shape.
     */
    var borderRadius: Int? = null
    /**
     * Held as a color string for Color.parseColor; configureView guarantees it is non-null before
     * the background is painted.
     */
    var localBgColor: String? = null
    val mainLayout = FlexboxLayout(context)

    init {
        // The inner layout fills the card, so the card's stroke and background frame all of the
        // children.
        mainLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(mainLayout)

        // Clipping to the outline keeps children inside the card's shape where the platform
        // supports it.
        clipToPadding = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipToOutline = true
        }

        // Border and shadow are off by default; only styles turn a border on.
        strokeWidth = 0
        cardElevation = 0F
    }

    /**
     * Forwards layout changes to onLayoutDidChange
     * @param changed Boolean
     * @param left Int
     * @param top Int
     * @param right Int
     * @param bottom Int
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Called after super has positioned the children, so the reported size reflects the
        // finished layout.
        onLayoutDidChange(this)
    }

    override var currentWidth: Int = 0
    override var currentHeight: Int = 0

    /**
     * Update view styles and class properties which derived from viewProperties
     * @param v View pointer to itself
     * @param viewProperties JSONObject
     */
    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        mainLayout.flexDirection = FlexDirection.ROW
        val style = viewProperties.optJSONObject("styles")
        val alignContent = style?.opt("alignContent")
        val visible = style?.opt("visible")
        if (visible != null) {
            // Only a Boolean true or an Int of at least 1 counts as visible; a string such as
            // "true" gives GONE.
            val isVisible = if (visible is Boolean) {
                visible
            } else visible is Int && visible >= 1
            if (isVisible) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        if (alignContent != null) {
            // The numeric pass runs first and the string pass may override it. A string like
            // "center" has no numeric value, so it becomes CENTER here and then matches below.
            // With 1, optString gives "1", which matches no case, so FLEX_END stays. An unknown
            // string like "foo" is also read as 0 and ends as CENTER.
            when (style?.optInt("alignContent")) {
                0 -> {
                    mainLayout.alignItems = AlignItems.CENTER
                }
                1 -> {
                    mainLayout.alignItems = AlignItems.FLEX_END
                }
                else -> {
                    mainLayout.alignItems = AlignItems.FLEX_START
                }
            }
            when (style?.optString("alignContent")) {
                "top", "left" -> {
                    mainLayout.alignItems = AlignItems.FLEX_START
                }
                "right", "bottom" -> {
                    mainLayout.alignItems = AlignItems.FLEX_END
                }
                "center", "middle" -> {
                    mainLayout.alignItems = AlignItems.CENTER
                }
            }
        }
        val bgColor = style?.optJSONObject("background")?.optString("color")
        // A missing or empty color keeps the previous one. Only the very first call falls back to
        // the transparent value.
        if (!bgColor.isNullOrEmpty()) {
            localBgColor = bgColor
        } else if (localBgColor == null) {
            localBgColor = "#00000000"
        }

        style?.optJSONObject("border")?.let {
            // A border object without "width" yields 0, which removes the stroke.
            strokeWidth = dpToPx(it.optInt("width"))
        }

        style?.optString("borderColor")?.let {
            // optString returns an empty string for a missing key, so no stroke color is set then.
            if (it.isNotEmpty()) {
                strokeColor = Color.parseColor(it)
            }
        }
        // Updated only when the key is present; otherwise the radius from an earlier call remains.
        if (style?.opt("borderRadius") != null) {
            borderRadius = style.optInt("borderRadius")
        }

        borderRadius?.let { radius->
            val radiusPx = dpToPx(radius).toFloat()
            // RoundRectShape takes an x/y radius pair for each of the four corners, so one dp
            // value is repeated eight times.
            val radii = floatArrayOf(
                radiusPx,
                radiusPx,
                radiusPx,
                radiusPx,
                radiusPx,
                radiusPx,
                radiusPx,
                radiusPx
            )
            val background = ShapeDrawable(RoundRectShape(radii, null, null))
            background.paint.color = Color.parseColor(localBgColor!!)
            this.background = background
        } ?: run {
            setBackgroundColor(Color.parseColor(localBgColor!!))
            mainLayout.setBackgroundColor(Color.parseColor(localBgColor!!))
        }
    }

    /**
     * En-queues a new android.view.View component in the current layout.
     * @param view View
     */
    override fun pushView(view: View) {
        // The cast throws for a view that does not implement IOViewComponent. A missing key yields
        // 0 and inserts at the front; only an explicit -1 appends.
        val addAtIndex = (view as IOViewComponent).jsonViewProperties.optInt("addAtIndex")
        if (addAtIndex != -1) {
            mainLayout.addView(view, addAtIndex)
        } else {
            mainLayout.addView(view)
        }

    }

    // overrides padding to apply padding to the inner layout

    /**
     * Sets the enclosing inner content area padding in pixels.
     *
     * @param v the android.view.View to be inset if paddings dimensions
     * @param padding Any an Int or JSONObject full padding is applied if set to an type Int
     */
    override fun setPadding(v: View, padding: Any?) {
        // Values are in dp and missing sides count as 0. An Int pads all four sides equally, and
        // any other type is ignored.
        if (padding is JSONObject) {
            val left = dpToPx(padding.optInt("left"))
            val top = dpToPx(padding.optInt("top"))
            val right = dpToPx(padding.optInt("right"))
            val bottom = dpToPx(padding.optInt("bottom"))
            mainLayout.setPadding(left, top, right, bottom)
        } else if (padding is Int) {
            mainLayout.setPadding(dpToPx(padding), dpToPx(padding), dpToPx(padding), dpToPx(padding))
        }
    }

    override fun onCreate(v: View, savedInstanceState: Bundle?) {
        // Each lifecycle method reaches only direct children of the inner layout. Children that
        // are not IOViewComponent are skipped, and nested stacks forward further down in turn.
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onCreate(view, savedInstanceState)
            }
        }
    }

    override fun onStart(v: View) {
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onStart(view)
            }
        }
    }

    override fun onResume(v: View) {
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onResume(view)
            }
        }
    }

    override fun onPause(v: View) {
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onPause(view)
            }
        }
    }

    override fun onStop(v: View) {
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onStop(view)
            }
        }
    }

    override fun onDestroy(v: View) {
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onDestroy(view)
            }
        }
    }

    override fun onSaveInstanceState(v: View, savedInstanceState: Bundle?) {
        // The same Bundle is handed to every child, so children share one state container.
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onSaveInstanceState(view, savedInstanceState)
            }
        }
    }

    override fun onLowMemory(v: View) {
        // Passed on like the other callbacks; the stack frees nothing itself.
        mainLayout.children.forEachIndexed { _, view ->
            if (view is IOViewComponent) {
                view.onLowMemory(view)
            }
        }
    }
}
