/*
 * Connects native Android views to a JavaScript page in the shared JSInterface.webView. Default
 * methods pass host lifecycle calls down to IOViewComponent children and apply a JSON description
 * of layout, padding, margin, touch events and transforms to a view. They report touches and
 * layout back by loading javascript: URLs. configureView is the entry point: it runs setLayout
 * (skipped inside a RelativeLayout), then setEventsAndActions, then setTransform. JSON sizes are
 * dp and become pixels through the system display density; values sent back are dp, except
 * onLayoutDidChange, which sends raw pixels. Implementers hold the size cache fields that
 * onLayoutDidChange compares against.
 */
package de.meltevan.io_app_android.interfaces

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import com.google.android.flexbox.FlexboxLayout
import de.meltevan.io_app_android.services.JSInterface
import org.json.JSONArray
import org.json.JSONObject

interface IOViewComponent {

    /**
     * Last width and height in pixels that onLayoutDidChange reported; it compares against these
     * and overwrites them before sending, so JavaScript hears only real size changes.
     */
    var currentWidth: Int
    var currentHeight: Int
    var jsonViewProperties: JSONObject

    fun onCreate(v: View, savedInstanceState: Bundle?) {
        if (v is ViewGroup) {
            // Each lifecycle call but saving state and low memory reaches direct IOViewComponent
            // children only after 1000 ms, and each child forwards again with its own delay, so a
            // view nested two levels down hears it about two seconds later. Children are read when
            // the delayed block runs, not when it is posted. Handler() binds to the calling
            // thread's Looper.
            Handler().postDelayed({
                // With no children, count()-1 is -1 and the range is empty, so nothing runs.
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onCreate(child, savedInstanceState)
                    }
                }
            }, 1000)
        }
    }

    fun onStart(v: View) {
        if (v is ViewGroup) {
            Handler().postDelayed({
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onStart(child)
                    }
                }
            }, 1000)
        }
    }

    fun onResume(v: View)  {
        if (v is ViewGroup) {
            Handler().postDelayed({
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onResume(child)
                    }
                }
            }, 1000)
        }
    }

    fun onPause(v: View) {
        if (v is ViewGroup) {
            Handler().postDelayed({
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onPause(child)
                    }
                }
            }, 1000)
        }
    }

    fun onStop(v: View) {
        if (v is ViewGroup) {
            Handler().postDelayed({
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onStop(child)
                    }
                }
            }, 1000)
        }
    }

    fun onDestroy(v: View) {
        if (v is ViewGroup) {
            Handler().postDelayed({
                for (i in 0..v.children.count()-1) {
                    val child = v.getChildAt(i)
                    if (child is IOViewComponent) {
                        child.onDestroy(child)
                    }
                }
            }, 1000)
        }
    }

    /**
     * Like low memory, forwarded at once: the host saves the bundle as soon as this returns.
     */
    fun onSaveInstanceState(v: View, savedInstanceState: Bundle?) {
        if (v is ViewGroup) {
            for (i in 0..v.children.count()-1) {
                val child = v.getChildAt(i)
                if (child is IOViewComponent) {
                    child.onSaveInstanceState(child, savedInstanceState)
                }
            }
        }
    }

    /**
     * Unlike the other lifecycle calls but like saving state, low memory is forwarded at once, with
     * no delay.
     */
    fun onLowMemory(v: View) {
        if (v is ViewGroup) {
            for (i in 0..v.children.count()-1) {
                val child = v.getChildAt(i)
                if (child is IOViewComponent) {
                    child.onLowMemory(child)
                }
            }
        }
    }

    fun configureView(v: View, viewProperties: JSONObject) {
        // Views whose params are RelativeLayout ones keep them untouched; setLayout would
        // otherwise force them to match the parent.
        if(v.layoutParams !is RelativeLayout.LayoutParams) {
            setLayout(v, viewProperties)
        }

        // Missing arrays become empty arrays, so setEventsAndActions always gets non-null lists,
        // and an empty events list makes the view non-clickable.
        var events = viewProperties.optJSONArray("events")
        if (null == events) {
            events = JSONArray()
        }
        var actions = viewProperties.optJSONArray("actions")
        if (null == actions) {
            actions = JSONArray()
        }
        if (null != events || null != actions) {
            setEventsAndActions(v, events, actions)
        }
        setTransform(v, viewProperties)
    }

    fun onEventHandler(v: View, eventKey: String) {
        // The script calls nativeEventTrigger with the view id, the key in single quotes and a
        // null payload; loading a javascript: URL runs it in the current page. For id 7 and
        // onClick this is javascript:nativeEventTrigger(7, 'onClick', null).
        val jsCode = "javascript:nativeEventTrigger(" + v.id + ", '" + eventKey + "', null)"
        JSInterface.webView.loadUrl(jsCode)
    }

    fun onActionHandler(v: View, actionKey: String, dataObject: JSONObject) {
        // dataObject is concatenated through its toString, which is JSON text and so reads as an
        // object literal in the script.
        val jsCode = "javascript:nativeActionTrigger(" + v.id + ", '" + actionKey + "', " + dataObject + ")"
        JSInterface.webView.loadUrl(jsCode)
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system display metrics, not a context's, and truncates: at density 2.0, 16 dp
        // gives 32 px; at 1.5, 5 dp gives 7.5 and so 7 px.
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    fun pxToDp(px: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Truncates toward zero: at density 2.0, 33 px gives 16 dp.
        return (px / displayMetrics.density).toInt()
    }

    fun setLayout(v: View, viewProperties: JSONObject?) {
        val styles = viewProperties?.optJSONObject("styles")
        val identifier = viewProperties?.optString("nativeElementIdentifier")
        val id = viewProperties?.optString("id")
        val layout = styles?.optJSONObject("layout")

        // canonicalize with flexboxlayout layoutparams object
        val flp = v.layoutParams as? FlexboxLayout.LayoutParams
        // Only FlexboxLayout params receive the JSON sizes, flex factors and margin; any other
        // view is forced to fill its parent in both directions and gets only the padding below.
        if(flp == null) {
            if(v.layoutParams == null) {
                v.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                v.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                v.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        // optDouble returns NaN for a missing or non-numeric key, and the NaN checks below then
        // leave the current flex factor unchanged.
        val flexGrow = layout?.optDouble("flexGrow")
        val flexShrink = layout?.optDouble("flexShrink")

        flexGrow?.toFloat()?.takeIf { !it.isNaN() }?.let { fg ->
            flp?.flexGrow = fg
        }
        flexShrink?.toFloat()?.takeIf { !it.isNaN() }?.let { fs ->
            flp?.flexShrink = fs
        }

        // optInt yields 0 for a missing key, so an absent minHeight or minWidth resets that
        // minimum to 0, while maxima are applied only when positive and otherwise keep their
        // current value.
        layout?.optInt("minHeight")?.let { mh -> flp?.minHeight = dpToPx(mh) }
        layout?.optInt("maxHeight")?.takeIf { it > 0 }?.let { mh -> flp?.maxHeight = dpToPx(mh) }
        layout?.optInt("minWidth")?.let { mw -> flp?.minWidth = dpToPx(mw) }
        layout?.optInt("maxWidth")?.takeIf { it > 0 }?.let { mw -> flp?.maxWidth = dpToPx(mw) }
        // A number is taken as dp, a Double truncated first (12.7 becomes 12 dp); the string
        // "content" means wrap content and any other string means match parent; absence or another
        // type leaves the height as it is.
        val height = layout?.opt("height")
        when (height) {
            is Int -> flp?.height = dpToPx(height)
            is Double -> flp?.height = dpToPx(height.toInt())
            is String -> flp?.height = if("content" == height) {
                ViewGroup.LayoutParams.WRAP_CONTENT } else { ViewGroup.LayoutParams.MATCH_PARENT }
        }
        val width = layout?.opt("width")
        layout?.optInt("minWidth")?.let { mw -> flp?.minWidth = dpToPx(mw) }
        when (width) {
            is Int -> flp?.width = dpToPx(width)
            is Double -> flp?.width = dpToPx(width.toInt())
            is String -> flp?.width = when(width) {
                "content" -> ViewGroup.LayoutParams.WRAP_CONTENT
                else -> ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        // Assigning the params back through the setter makes the view request a new layout;
        // changing fields on the existing object alone does not.
        flp?.let { v.layoutParams = it }

        setPadding(v, styles?.opt("padding"))
        flp?.let { setMargin(it, styles?.opt("margin")) }
    }

    /**
     * A JSONObject sets each side in dp, a missing side counting as 0; a bare Int applies one dp
     * value to all four sides; null, a Double or any other type leaves padding unchanged.
     */
    fun setPadding(v: View, padding: Any?) {
        when(padding) {
            is JSONObject -> {
                v.setPadding(dpToPx(padding.optInt("left")),
                    dpToPx(padding.optInt("top")),
                    dpToPx(padding.optInt("right")),
                    dpToPx(padding.optInt("bottom")))
            }
            is Int -> {
                val dpPadding = dpToPx(padding)
                v.setPadding(dpPadding, dpPadding, dpPadding, dpPadding)
            }
        }
    }

    /**
     * Same shape rules as setPadding, applied as margins on the flex layout params.
     */
    fun setMargin(flp: FlexboxLayout.LayoutParams, margin: Any?) {
        when(margin) {
            is JSONObject -> {
                flp.setMargins(dpToPx(margin.optInt("left")),
                    dpToPx(margin.optInt("top")),
                    dpToPx(margin.optInt("right")),
                    dpToPx(margin.optInt("bottom")))
            }
            is Int -> {
                val dpMargin = dpToPx(margin)
                flp.setMargins(dpMargin, dpMargin, dpMargin, dpMargin)
            }
        }
    }

    fun setEventsAndActions(v: View, events: JSONArray, actions: JSONArray) {
        var onClick = false
        var onActivate = false
        var onMouseDown = false
        var onMouseUp = false

        // With no events the view is made non-clickable and the method returns before installing a
        // touch listener, so a listener set earlier stays in place.
        if (events.length() == 0) {
            v.isClickable = false
            return
        }

        // Only onClick and onActivate make the view clickable; onMouseDown and onMouseUp only arm
        // their events. Unknown names are ignored, and a name listed twice acts as once.
        for (i in 0..events.length()-1) {
            if(events.optString(i) == "onClick") {
                v.isClickable = true
                onClick = true
            } else if(events.optString(i) == "onActivate") {
                v.isClickable = true
                onActivate = true
            } else if(events.optString(i) == "onMouseDown") {
                onMouseDown = true
            } else if (events.optString(i) == "onMouseUp") {
                onMouseUp = true
            }
        }

        // The listener captures the four flags as they stand now; a later call installs a new
        // listener that replaces this one.
        v.setOnTouchListener(View.OnTouchListener {
            view, event ->

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (onMouseDown) {
                        onEventHandler(v, "onMouseDown")
                    }
                    if(view != null) {
                        // Each branch hands the event to the view's own onTouchEvent so its
                        // standard pressed-state and click handling still run, then consumes the
                        // event whatever that returned.
                        view.onTouchEvent(event)
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    Log.d("IOVC", "Click animation disabled")
                    if (onMouseUp) {
                        onEventHandler(v, "onMouseUp")
                    }
                    // On every ACTION_UP the listed events fire in this order: onMouseUp, onClick,
                    // onActivate.
                    if (onClick) {
                        onEventHandler(v, "onClick")
                    }
                    if (onActivate) {
                        onEventHandler(v, "onActivate")
                    }
                    // Fire Move
                    val deltaX = pxToDp(event.x.toInt())
                    val deltaY = pxToDp(event.y.toInt())
                    val dataObject = JSONObject().
                            put("rotation", v.rotation).
                            put("deltaX", deltaX).
                            put("deltaY", deltaY).
                            put("onMouseUp", true)
                    onActionHandler(v, "onMouseMove", dataObject)
                    // Fire Up
                    onActionHandler(v, "onMouseUp", dataObject)
                    if(view != null) {
                        view.onTouchEvent(event)
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Each move sends an onMouseMove action with the current point in dp and the
                    // view's rotation in degrees, again regardless of the listed events.
                    val deltaX = pxToDp(event.x.toInt())
                    val deltaY = pxToDp(event.y.toInt())
                    val dataObject = JSONObject().
                            put("rotation", v.rotation).
                            put("deltaX", deltaX).
                            put("deltaY", deltaY)
                    onActionHandler(v, "onMouseMove", dataObject)
                    if(view != null) {
                        view.onTouchEvent(event)
                    }
                    return@OnTouchListener true
                }
                else -> {
                    if(view != null) {
                        // Other actions, such as cancel, go to the view, and its result is
                        // returned rather than always consuming.
                        return@OnTouchListener view.onTouchEvent(event)
                    }
                    return@OnTouchListener true
                }
            }
        })
    }

    fun setTransform(v: View, viewProperties: JSONObject?) {
        if(viewProperties != null) {
            val styles = viewProperties.optJSONObject("styles")
            if (null != styles) {
                val transforms = styles.optJSONObject("transforms")

                if (null != transforms) {
                    // optInt and optLong give 0 when missing, so an absent duration makes the
                    // translation take 0 ms.
                    val delay = transforms.optInt("delay")
                    val duration = transforms.optLong("duration")
                    val rotateZ = transforms.opt("rotateZ")
                    val translateX = transforms.opt("translateX")

                    Log.d("setTransform", "setTransform ---- " + delay + " " + duration + " " + translateX + " " + dpToPx(264))

                    if (rotateZ != null) {
                        try {
                            // Strips the "deg" suffix and parses the rest, so "45deg" sets a
                            // rotation of 45 degrees; a plain number works through toString. A
                            // parse failure is logged and the rotation is left unchanged.
                            val finalValue = rotateZ.toString().replace("deg", "").toFloat()
                            v.rotation = finalValue
                            Log.d("setRotate", "setRotate ---- " + finalValue)
                        } catch (e: Exception) {
                            Log.d("IOViewComponent", "cannot convert rotate to float")
                        }
                    }
                    if (translateX != null) {
                        try {
                            // "120px" parses to 120, used as translationX in pixels with no dp
                            // conversion; the view animator starts on its own without an explicit
                            // start call.
                            v.animate().translationX(translateX.toString().replace("px", "").toFloat()).setDuration(duration)
                        } catch (e: Exception) {
                            Log.d("IOViewComponent", "cannot convert translate to float")
                        }
                    }
                }
            }

        }
    }

    fun optString(json: JSONObject, key: String, fallback: String?): String? {
        // isNull is true both for a missing key and for JSON null, so either gives the fallback;
        // otherwise the value comes back as a string.
        if (json.isNull(key))
            return fallback
        else
            return json.optString(key, null)
    }

    fun removeSubview(v: View) {
        // removeSubview and destroy both only detach the view from a ViewGroup parent; a view with
        // no parent is left as it is.
        val parent = v.parent
        if (parent is ViewGroup) {
            parent.removeView(v)
        }
    }

    fun destroy(v: View) {
        val parent = v.parent
        if (parent is ViewGroup) {
            parent.removeView(v)
        }
    }

    /**
     * Reads outHeight and outWidth, so options must already hold the decoded bounds. Example: a
     * 4000x3000 bitmap with 1000x750 requested halves to 2000x1500; 2000/1 >= 1000 gives 2, 1000
     * >= 1000 gives 4, then 500 < 1000 and 375 < 750 stop, returning 4. A bitmap within the
     * requested size returns 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun onLayoutDidChange(v: View) {
        // Zero sizes from a view not yet laid out are skipped, and an unchanged size sends
        // nothing, so repeated layout passes at one size notify once; values are sent in pixels.
        if(v.width > 0 && v.height > 0) {
            if (currentWidth != v.width || currentHeight != v.height) {
                currentWidth = v.width
                currentHeight = v.height

                val dataObject = JSONObject().
                        put("width", currentWidth).
                        put("height", currentHeight).
                        put("viewId", v.id)
                val jsCode = "JSViewClientDelegate('onNativeLayoutDidChange', " + dataObject + ")"
                JSInterface.webView.loadUrl("javascript:" + jsCode)
            }
        }
    }

    fun notifyNativeOnLayout(v: View) {
        // Sends the position within the parent and the size, all in dp, on every call without
        // comparing to earlier values.
        val dataObject = JSONObject().
                put("left", pxToDp(v.left)).
                put("right", pxToDp(v.right)).
                put("top", pxToDp(v.top)).
                put("bottom", pxToDp(v.bottom)).
                put("height", pxToDp(v.height)).
                put("width", pxToDp(v.width))
        val jsCode = "afterNativeLayout(" + v.id + ", " + dataObject + ")"
        JSInterface.webView.loadUrl("javascript:" + jsCode)
    }

}
