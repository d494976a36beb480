/*
 * A card view that lays its child views out in a vertical flexbox column and styles itself from a
 * JSON description. The constructor puts one FlexboxLayout, mainLayout, inside the card and reads
 * the child spacing. configureView then applies visibility, alignment, colours, border, corner
 * radius and a background image. pushView adds child views into mainLayout, and each lifecycle
 * callback is passed on to every child that is an IOViewComponent. localBgColor and borderRadius
 * persist between configureView calls, so a later call that leaves them out keeps the earlier
 * values.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import de.meltevan.io_app_android.services.ScriptLoader

import java.io.File

import org.json.JSONObject

//{"viewType": "vertical-stack","styles": {"alignContent": "center","background": { "color":"#b5ffff" } },"subviewsPriority": ["subviewA", "subviewB", "subviewC", "subviewD", "subviewE"],"subviews": [{ "viewType": "text", "name": "subviewA", "text": "subviewA" },{ "viewType": "text", "name": "subviewB", "text": "subviewB" },{ "viewType": "text", "name": "subviewC", "text": "subviewC" },{ "viewType": "vertical-stack","styles": { "alignContent": "center","background": { "color":"#7e7dff" }, "border": { "width": 2 }, "borderColor": "#f05a00" }, "subviewsPriority": ["subviewD", "subviewE"], "subviews": [{ "viewType": "text", "name": "subviewD", "text": "subviewD" },{ "viewType": "text", "name": "subviewE", "text": "subviewE" }] },{ "viewType": "text", "name": "subviewE", "text": "subviewE" }]}
class IOVerticalStack(context: Context, jsonViewProperties: JSONObject): MaterialCardView(context), SubviewsAddable, IOViewComponent {

    /**
     * The only direct child of the card. Pushed subviews, padding, alignment and the background
     * image all go to this layout, not to the card itself.
     */
    val mainLayout : FlexboxLayout = FlexboxLayout(context)

    private var pvtJsonViewProperties = JSONObject()
    override var jsonViewProperties: JSONObject
        get() = pvtJsonViewProperties
        set(value) {
            pvtJsonViewProperties = value
        }
    override var currentHeight = 0
    override var currentWidth = 0
    var childSpacing = 0
    /**
     * Stays set across configureView calls. It falls back to the transparent "#00000000" only if
     * no colour was ever given.
     */
    var localBgColor: String? = null
    /**
     * Null means a plain colour background. Once a radius is set, it stays in effect for later
     * configureView calls.
     */
    var borderRadius: Int? = null

    init{
        this.jsonViewProperties = jsonViewProperties
        // MATCH_PARENT makes the flexbox fill the whole card, so its background and padding cover
        // the card's area.
        mainLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(mainLayout)
        // Clipping on both the card and the flexbox keeps children and the background image inside
        // the card's rounded outline. clipToOutline needs Lollipop or later, hence the version
        // check.
        clipToPadding = true
        mainLayout.clipToPadding = true
        clipChildren = true
        mainLayout.clipChildren = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipToOutline = true
            mainLayout.clipToOutline = true
        }
        // No border or shadow by default; configureView sets a stroke only when the styles ask for
        // one.
        strokeWidth = 0
        cardElevation = 0f
        //This gets applied as bottom margin to every child component
        val styles = jsonViewProperties.optJSONObject("styles")
        // Read only here, so a later configureView with a different childSpacing does not change
        // the spacing pushView applies. A missing key gives 0.
        childSpacing = styles?.optInt("childSpacing") ?: 0
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)

        /*
            The children are laid out in a column.
            The alignContent property controls how the flex layout of the vertical stack will align its children.
         */
        mainLayout.flexDirection = FlexDirection.COLUMN

        val styles = viewProperties.optJSONObject("styles")
        val alignContent = styles?.opt("alignContent")

        val visible = styles?.opt("visible")

        visible?.let {
            // Accepts a Boolean or an Int: true or any Int of 1 or more shows the view. false, 0,
            // negative numbers and other types such as the string "true" hide it with GONE. A
            // missing key leaves visibility unchanged.
            if((it is Boolean && it) || (it is Int && it >= 1)){
                visibility = View.VISIBLE
            }else{
                visibility = View.GONE
            }
        }

        alignContent?.let {
            // Any value that matches no case stays FLEX_START, for example the Int 2, a Double, an
            // empty string or "justify". The value is set as alignItems, which in a column places
            // children across the width, so "top" behaves like "left".
            var alignment = AlignItems.FLEX_START
            alignContent.let {
                when (it) {
                    is Int -> {
                        when (it) {
                            -1 -> alignment = AlignItems.FLEX_START
                            0 -> alignment = AlignItems.CENTER
                            1 -> alignment = AlignItems.FLEX_END
                        }
                    }
                    is String -> {
                        if (it.isNotEmpty()) {
                            alignment = when (it) {
                                "left", "top" -> AlignItems.FLEX_START
                                "center", "middle" -> AlignItems.CENTER
                                "right", "bottom" -> AlignItems.FLEX_END
                                else -> AlignItems.FLEX_START
                            }
                        }
                    }
                }
            }
            mainLayout.alignItems = alignment
        }

        // optString yields an empty string when "color" is missing, which the isNullOrEmpty check
        // treats as no colour.
        val bgColor = styles?.optJSONObject("background")?.optString("color")

        if(!bgColor.isNullOrEmpty()){
            localBgColor = bgColor
        }else{
            if(localBgColor == null) localBgColor = "#00000000"
        }

        // With no "border" object the stroke width stays unchanged. A border object without
        // "width" sets the stroke to dpToPx(0).
        val borderWidth = styles?.optJSONObject("border")?.let {
            it.optInt("width")
        }
        borderWidth?.let {
            strokeWidth = dpToPx(it)
        }
        val localBorderColor = styles?.optString("borderColor")
        if(!localBorderColor.isNullOrEmpty()){
            // The string must be in a format Color.parseColor accepts, such as "#f05a00";
            // otherwise parseColor throws.
            val color = Color.parseColor(localBorderColor)
            setStrokeColor(color)
        }

        if (styles?.opt("borderRadius") != null )
            borderRadius = styles.optInt("borderRadius")

        // With a radius, the card's own radius is set, and the background becomes a ShapeDrawable
        // with eight equal values, an x and y radius for each of the four corners, filled with
        // localBgColor. For example, borderRadius 8 gives dpToPx(8) on every corner.
        borderRadius?.let {
            val radiusPx = dpToPx(it).toFloat()
            radius = radiusPx

            val radii =
                floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx)

            val roundedBackground = ShapeDrawable(RoundRectShape(radii, null, null))
            roundedBackground.paint.color = Color.parseColor(localBgColor)
            background = roundedBackground
        } ?: run {
            setBackgroundColor(Color.parseColor(localBgColor))
        }

        val iurl = styles?.optJSONObject("background")?.optString("imageURL")
        // The image name is resolved under the "resources" folder of the script directory. It is
        // set on mainLayout, over the card's colour, only when that file exists.
        val iUrlLocalPath = ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/" + iurl
        if (File(iUrlLocalPath).exists()) {
            mainLayout.background = Drawable.createFromPath(iUrlLocalPath)
        }

    }

    override fun pushView(view: View) {
        // The pushed view must be an IOViewComponent, or the cast throws. optInt returns 0 when
        // "addAtIndex" is missing, so only an explicit -1 appends at the end; any other value
        // inserts at that position.
        val index = ((view as IOViewComponent).jsonViewProperties).optInt("addAtIndex")
        if(index != -1){
            mainLayout.addView(view, index)
        }else{
            mainLayout.addView(view)
        }

        // The bottom margin is set after addView, once the child is in the flexbox. If its params
        // are not FlexboxLayout.LayoutParams, no spacing is applied.
        val layoutParams = view.layoutParams as? FlexboxLayout.LayoutParams
        layoutParams?.bottomMargin = dpToPx(childSpacing)
    }

    /**
     * Padding goes to mainLayout, so children are inset inside the card. A JSON object sets each
     * side, with missing sides as 0; an Int sets all four sides; any other type is ignored.
     */
    override fun setPadding(v: View, padding:Any?) {
        if(padding is JSONObject) {
            val left = dpToPx(padding.optInt("left"))
            val top = dpToPx(padding.optInt("top"))
            val right = dpToPx(padding.optInt("right"))
            val bottom = dpToPx(padding.optInt("bottom"))
            mainLayout.setPadding(left, top, right, bottom)
        }else if(padding is Int){
            val px = dpToPx(padding)
            mainLayout.setPadding(px, px, px, px)
        }
    }

    /**
     * Every lifecycle callback below follows this pattern, passing the call to the children of
     * mainLayout in order. Each IOViewComponent child receives itself as v, and nested stacks pass
     * the call on further down.
     */
    override fun onCreate(v: View, savedInstanceState: Bundle?) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onCreate(it, savedInstanceState)
        }
    }

    override fun onStart(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onStart(it)
        }
    }

    override fun onResume(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onResume(it)
        }
    }

    override fun onPause(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onPause(it)
        }
    }

    override fun onStop(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onStop(it)
        }
    }

    override fun onDestroy(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onDestroy(it)
        }
    }

    override fun onSaveInstanceState(v: View, savedInstanceState: Bundle?) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onSaveInstanceState(it, savedInstanceState)
        }
    }

    override fun onLowMemory(v: View) {
        mainLayout.children.forEach {
            (it as? IOViewComponent)?.onLowMemory(it)
        }
    }
}
