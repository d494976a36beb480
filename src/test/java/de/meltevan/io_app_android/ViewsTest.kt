/*
 * Checks how rendered components turn their JSON specs into Android views: placement in stacks and
 * elements, text and HTML, colours, padding, visibility, inputs and pickers, images and icons,
 * events and transforms. Each test calls page(), which starts the activity through Player, renders
 * the root VerticalStack with id 1 and then the given specs, and clears the recorded calls. The
 * specs are relaxed JSON strings that spec() completes with parent 1, append index and a name.
 * modify() posts ModifyComponents, and assertions compare widget state and the exact call strings
 * built by event() and value(). answerSvg, at the bottom, plays SvgToImage's web page reply so
 * that icons and SVG images receive a bitmap.
 */
package de.meltevan.io_app_android

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.text.Spanned
import android.text.method.PasswordTransformationMethod
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage
import de.meltevan.io_app_android.services.SvgToImageJsInterface
import de.meltevan.io_app_android.viewComponents.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * Base64 PNG fixtures, used both as bytes served over HTTP or written to disk and as replies
     * to answerSvg; the assertions below give the bitmap size each is expected to produce.
     */
    private val png32 = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg=="
    private val png54 = "iVBORw0KGgoAAAANSUhEUgAAAAUAAAAECAIAAADJUWIXAAAAEUlEQVR4nGP4z8CAjBhI5AMAkcoT7byO1IUAAAAASUVORK5CYII="

    /**
     * Parses relaxed JSON, which org.json accepts with unquoted keys and single quotes, then fills
     * only the missing parentId (1), addAtIndex (-1) and name ("v" plus the id, or "v0" when there
     * is no id).
     */
    private fun spec(s: String) = JSONObject(s).apply {
        for ((k, v) in listOf("parentId" to 1, "addAtIndex" to -1, "name" to "v" + optInt("id"))) if (!has(k)) put(k, v)
    }
    /**
     * A JSONObject is posted as is and anything else is taken for a spec string, so another type
     * fails with a ClassCastException.
     */
    private fun render(vararg specs: Any) =
        Player.post(*specs.map { Player.command("RenderViewComponent", if (it is JSONObject) it else spec(it as String)) }.toTypedArray())
    private fun modify(s: String) = Player.post(Player.command("ModifyComponents", JSONObject(s)))
    private fun page(vararg specs: Any) {
        Player.start()
        render("{id:1, parentId:0, name:'root_pageContent', nativeElementIdentifier:'VerticalStack'}", *specs)
        Player.newCalls()
    }
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> view(id: Int) = Player.bridge.ioComponentView[id] as T
    /**
     * Converts with the system density and truncates: at density 1.5, dp(3) = 4.5 becomes 4.
     * Expected values are built the same way, so they match the code's rounding only if it
     * truncates too.
     */
    private fun dp(x: Int) = (x * Resources.getSystem().displayMetrics.density).toInt()
    /**
     * Builds the exact call text expected from the page bridge; the payload defaults to the
     * literal null used by events without data.
     */
    private fun event(id: Int, name: String, data: String = "null") = "nativeEventTrigger($id, '$name', $data)"
    /**
     * Builds the payload form, for example value(false) gives {"value":false}.
     */
    private fun value(v: Any) = JSONObject().put("value", v).toString()
    /**
     * Dispatches straight to the view in its own coordinates, bypassing whatever lies above it,
     * then lets pending work run so calls get recorded.
     */
    private fun touch(v: View, action: Int, x: Int = 0, y: Int = 0) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
        Player.idle()
    }
    /**
     * Throws unless the view shows a BitmapDrawable, so it also checks what kind of drawable is
     * shown.
     */
    private fun ImageView.bitmapSize() = (drawable as BitmapDrawable).bitmap.let { it.width to it.height }

    @Test
    fun stacksHoldChildrenWhereTheirCodePutsThem() {
        // Id 3 has addAtIndex 0, so the root's order is expected as 3, 2, 5.
        page("{id:2, nativeElementIdentifier:'Label', text:'a'}",
            "{id:3, nativeElementIdentifier:'LabeledItem', addAtIndex:0, styles:{padding:{left:4, top:6}, background:{color:'#ff0000'}, border:{width:2}, borderColor:'#00ff00', borderRadius:8}}",
            "{id:4, parentId:3, nativeElementIdentifier:'Label', text:'in'}",
            "{id:5, nativeElementIdentifier:'HorizontalStack', styles:{padding:3, background:{color:'#0000ff'}, visible:false}}",
            "{id:6, parentId:5, nativeElementIdentifier:'Label', text:'x'}",
            "{id:7, parentId:5, nativeElementIdentifier:'Label', text:'y'}",
            "{id:8, parentId:5, nativeElementIdentifier:'Label', text:'z', addAtIndex:1}")
        val root = Player.bridge.ioComponentView[1] as IOVerticalStack
        // Stacks put their children into mainLayout rather than into the stack itself; the lookups
        // below depend on it.
        assertEquals(listOf(3, 2, 5), (0 until root.mainLayout.childCount).map { root.mainLayout.getChildAt(it).id })
        val item = view<IOVerticalStack>(3)
        // Padding given as an object sets only the named sides; the sides left out are 0.
        assertEquals(listOf(dp(4), dp(6), 0, 0), item.mainLayout.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        assertEquals(dp(2), item.strokeWidth)
        assertEquals(Color.GREEN, item.strokeColor)
        assertEquals(dp(8).toFloat(), item.radius)
        // With a border radius the background is expected to be a ShapeDrawable, while the plain
        // HorizontalStack below gets a ColorDrawable.
        assertEquals(Color.RED, (item.background as ShapeDrawable).paint.color)
        assertSame(item.mainLayout, view<View>(4).parent)
        val row = view<IOHorizontalStack>(5)
        assertEquals(View.GONE, row.visibility)
        // x and y are appended, then z is inserted at index 1, giving x, z, y.
        assertEquals(listOf("x", "z", "y"), (0 until row.mainLayout.childCount).map { (row.mainLayout.getChildAt(it) as TextView).text.toString() })
        assertEquals(dp(3), row.mainLayout.paddingBottom)
        assertEquals(Color.BLUE, (row.background as ColorDrawable).color)
        modify("{id:5, styles:{visible:true}}")
        assertTrue(row.isShown)
    }

    @Test
    fun elementPlacesChildrenByEdges() {
        // An Element places each child by its edges. left with width and top with height pin the
        // child to the top-left corner. right with width and bottom with height pin it to the
        // bottom-right, so its left is w − dp(10) − dp(50). left and right, or top and bottom,
        // together stretch it between both edges. A child with no layout is expected not to be
        // attached at all.
        page("{id:2, nativeElementIdentifier:'Element', styles:{layout:{width:300, height:200}, borderColor:'#00ff00'}}",
            "{id:3, parentId:2, nativeElementIdentifier:'Label', text:'lw', styles:{layout:{left:10, width:50, top:5, height:20}}}",
            "{id:4, parentId:2, nativeElementIdentifier:'Label', text:'rw', styles:{layout:{right:10, width:50, bottom:5, height:20}}}",
            "{id:5, parentId:2, nativeElementIdentifier:'Label', text:'lr', styles:{layout:{left:20, right:30, top:40, bottom:50}}}",
            "{id:6, parentId:2, nativeElementIdentifier:'Label', text:'none'}")
        val area = view<IOElement>(2).mainLayout
        val (w, h) = area.width to area.height
        assertTrue(w > dp(100) && h > dp(100))
        fun frame(id: Int) = view<View>(id).run { listOf(left, top, right, bottom) }
        assertEquals(listOf(dp(10), dp(5), dp(10) + dp(50), dp(5) + dp(20)), frame(3))
        assertEquals(listOf(w - dp(10) - dp(50), h - dp(5) - dp(20), w - dp(10), h - dp(5)), frame(4))
        assertEquals(listOf(dp(20), dp(40), w - dp(30), h - dp(50)), frame(5))
        assertNull(view<View>(6).parent)
        assertEquals(Color.GREEN, view<IOElement>(2).strokeColor)
    }

    @Test
    fun labelsShowTextOrHtmlWithSizeColourAndAlignment() {
        // When both are given, html wins over text; the <b> becomes a bold StyleSpan over "Big".
        // fontSize is applied in sp.
        page("{id:2, nativeElementIdentifier:'Title', html:'<b>Big</b> news', text:'ignored', styles:{fontSize:24, textColor:'#ff0000', textAlign:'center'}}",
            "{id:3, nativeElementIdentifier:'Label', text:'plain', styles:{textAlign:'right'}}",
            "{id:4, nativeElementIdentifier:'Headline', text:'head', styles:{textAlign:'left'}}",
            "{id:5, nativeElementIdentifier:'Text', text:'body'}")
        val title = view<IOLabel>(2)
        assertEquals("Big news", title.text.toString())
        assertEquals(Typeface.BOLD, (title.text as Spanned).getSpans(0, 3, StyleSpan::class.java).single().style)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, title.resources.displayMetrics), title.textSize)
        assertEquals(Color.RED, title.currentTextColor)
        assertEquals(View.TEXT_ALIGNMENT_CENTER, title.textAlignment)
        assertEquals(listOf("plain", "head", "body"), (3..5).map { view<IOLabel>(it).text.toString() })
        assertEquals(view<IOLabel>(5).textSize, view<IOLabel>(3).textSize)
        // right maps to TEXT_END and left to TEXT_START, and a label without textAlign is also
        // expected at TEXT_START.
        assertEquals(listOf(View.TEXT_ALIGNMENT_TEXT_END, View.TEXT_ALIGNMENT_TEXT_START, View.TEXT_ALIGNMENT_TEXT_START), (3..5).map { view<IOLabel>(it).textAlignment })
        // A modify that carries only text keeps the alignment set earlier.
        modify("{id:3, text:'changed'}")
        assertEquals("changed", view<IOLabel>(3).text.toString())
        assertEquals(View.TEXT_ALIGNMENT_TEXT_END, view<IOLabel>(3).textAlignment)
    }

    @Test
    fun buttonTapAndSharedEventsActionsTransforms() {
        page("{id:2, nativeElementIdentifier:'Button', text:'Go', events:['onClick'], styles:{textColor:'#ffffff', background:{color:'#ff0000'}, borderColor:'#00ff00', border:{width:3}}}",
            "{id:3, nativeElementIdentifier:'Label', text:'drag', events:['onMouseDown', 'onMouseUp'], styles:{transforms:{rotateZ:'30deg', translateX:'120px', duration:200}}}")
        val button = view<IOButton>(2)
        assertEquals("Go", button.text.toString())
        assertEquals(Color.WHITE, button.currentTextColor)
        assertEquals(Color.RED, button.backgroundTintList!!.defaultColor)
        assertEquals(Color.GREEN, button.strokeColor!!.defaultColor)
        assertEquals(3, button.strokeWidth)
        // Pressing by text is expected to send onClick first, then the button's own onMouseMove
        // and onMouseUp actions.
        Player.play(JSONObject("{press:'Go'}"))
        val calls = Player.newCalls()
        assertEquals(event(2, "onClick"), calls[0])
        assertEquals(listOf("onMouseMove", "onMouseUp"), calls.drop(1).map { it.substringAfter("nativeActionTrigger(2, '").substringBefore("'") })

        val label = view<IOLabel>(3)
        // The transform animates over duration 200 ms; idling 300 ms lets it finish before
        // rotation and translation are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(30f, label.rotation)
        assertEquals(120f, label.translationX)
        // Mouse events alone do not make the label clickable; only touches reach it.
        assertFalse(label.isClickable)
        touch(label, MotionEvent.ACTION_DOWN, dp(4), dp(2))
        touch(label, MotionEvent.ACTION_MOVE, dp(6), dp(3))
        touch(label, MotionEvent.ACTION_UP, dp(8), dp(5))
        // Down sends onMouseDown. Each move sends an onMouseMove action whose deltaX and deltaY
        // equal the touch position turned back from pixels to dp (dp(6), dp(3) gives 6, 3), not
        // its distance from the down point. Up sends onMouseUp, then a final onMouseMove and an
        // onMouseUp action, both flagged onMouseUp: true.
        assertEquals(listOf(event(3, "onMouseDown"),
            "nativeActionTrigger(3, 'onMouseMove', {\"rotation\":30,\"deltaX\":6,\"deltaY\":3})",
            event(3, "onMouseUp"),
            "nativeActionTrigger(3, 'onMouseMove', {\"rotation\":30,\"deltaX\":8,\"deltaY\":5,\"onMouseUp\":true})",
            "nativeActionTrigger(3, 'onMouseUp', {\"rotation\":30,\"deltaX\":8,\"deltaY\":5,\"onMouseUp\":true})"), Player.newCalls())
    }

    @Test
    fun textInputsShowTheValueAndReportTyping() {
        val kinds = listOf("TextInput", "SimpleTextInput", "EmailInput", "PasswordInput", "TopicInput")
        // Ids 2 to 6 take the five kinds in order, with text v0 to v4 and placeholder p0 to p4. Id
        // 7 listens only to onChange.
        page(*kinds.mapIndexed { i, k -> "{id:${i + 2}, nativeElementIdentifier:'$k', text:'v$i', placeholder:'p$i', events:['onInput']}" }.toTypedArray(),
            "{id:7, nativeElementIdentifier:'TextInput', text:'quiet', events:['onChange']}")
        for (i in kinds.indices) view<EditText>(i + 2).let {
            assertEquals("v$i" to "p$i", it.text.toString() to it.hint.toString())
            it.setText("typed$i")
        }
        view<EditText>(7).setText("unheard")
        Player.idle()
        // Every typed text yields one onInput in the order of typing, and id 7's setText yields
        // none.
        assertEquals(kinds.indices.map { event(it + 2, "onInput", value("typed$it")) }, Player.newCalls())
        assertEquals(1, view<IOSimpleTextInput>(3).maxLines)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, view<IOEmailInput>(4).inputType)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, view<IOPasswordInput>(5).inputType)
        assertTrue(view<IOPasswordInput>(5).transformationMethod is PasswordTransformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT, view<IOTopicInput>(6).inputType)
    }

    @Test
    fun searchBarReportsTheQuery() {
        page("{id:2, nativeElementIdentifier:'SearchBar', placeholder:'Find', events:['onInput']}")
        val bar = view<SearchView>(2)
        assertEquals("Find", bar.queryHint.toString())
        // The query is typed into the EditText found inside the SearchView, the field a user would
        // type into.
        Player.views(bar).filterIsInstance<EditText>().first().setText("abc")
        Player.idle()
        assertEquals(listOf(event(2, "onInput", value("abc"))), Player.newCalls())
    }

    @Test
    fun selectInputPicksFromItsOptionsDialog() {
        page("{id:2, nativeElementIdentifier:'SelectInput', text:'A', events:['onInput'], customProps:{staticOptions:['A', 'B', 'C']}}")
        Player.newCalls()
        Player.tap(view(2))
        // The tap opens an appcompat AlertDialog that lists staticOptions in their given order.
        val items = (Player.dialog as androidx.appcompat.app.AlertDialog).listView.adapter
        assertEquals(listOf("A", "B", "C"), (0 until items.count).map { items.getItem(it).toString() })
        Player.answerDialog("B")
        assertEquals("B", view<EditText>(2).text.toString())
        assertEquals(listOf(event(2, "onInput", value("B"))), Player.newCalls())
    }

    @Test
    fun switchShowsAndReportsItsValue() {
        // value true checks the switch; the tap unchecks it and reports the new state as
        // {"value":false}.
        page("{id:2, nativeElementIdentifier:'Switch', value:true, events:['onChange']}")
        val switch = view<IOSwitch>(2)
        assertTrue(switch.isChecked)
        Player.tap(switch)
        assertFalse(switch.isChecked)
        assertEquals(event(2, "onChange", value(false)), Player.newCalls().last())
    }

    @Test
    fun timeAndDateInputsUseTheirPickers() {
        page("{id:2, nativeElementIdentifier:'TimeInput', text:'09:30', events:['onInput']}",
            "{id:3, nativeElementIdentifier:'DateInput', text:'2024-02-10', events:['onInput']}")
        Player.newCalls()
        Player.tap(view(2))
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The text seeds the pickers: "09:30" opens at 9:30, and "2024-02-10" opens at month 1,
        // because DatePicker months are zero-based.
        assertEquals(9 to 30, shadowOf(time).hourOfDay to shadowOf(time).minute)
        time.updateTime(14, 5)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Player.tap(view(3))
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(listOf(2024, 1, 10), date.datePicker.run { listOf(year, month, dayOfMonth) })
        date.updateDate(2025, 0, 31)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Player.idle()
        // The picked values come back zero-padded, and month 0 is written as 01.
        assertEquals("14:05" to "2025-01-31", view<EditText>(2).text.toString() to view<EditText>(3).text.toString())
        assertEquals(listOf(event(2, "onInput", value("14:05")), event(3, "onInput", value("2025-01-31"))), Player.newCalls())
    }

    @Test
    fun sliderShowsAndReportsItsValue() {
        // Starts at 20. Tapping the 200-wide slider in the middle is expected to move the progress
        // to between 30 and 70 and report it as onChange.
        page("{id:2, nativeElementIdentifier:'Slider', sliderValue:20, styles:{layout:{width:200, height:40}}, customProps:{styles:{minimumTrackTintColor:'#ff0000'}}}")
        val slider = view<IOSlider>(2).slider
        assertEquals(20, slider.progress)
        Player.tap(view(2))
        assertTrue(slider.progress in 30..70)
        assertEquals(event(2, "onChange", value(slider.progress)), Player.newCalls().last())
        // A customProps without styles, or with empty styles, must not keep sliderValue from
        // applying.
        for (p in listOf("{}", "{styles:{}}")) modify("{id:2, sliderValue:10, customProps:$p}")
        assertEquals(10, slider.progress)
    }

    @Test
    fun iconDrawsTheClientsIcoThroughSvgToImage() {
        page("{id:2, nativeElementIdentifier:'Icon', styles:{layout:{width:24, height:16}, background:{iconName:'circle', iconColor:'#ff0000'}}}")
        // The icon's SVG goes to svgToPng with iconColor as its fill and the layout size in
        // pixels, dp(24) by dp(16); the reply bitmap becomes the icon's drawable.
        val script = answerSvg(png32)
        assertTrue(script, script.startsWith("svgToPng(\"<svg") && script.contains("fill=\\\"#ff0000\\\"") && script.contains(", ${dp(24)}, ${dp(16)}, "))
        assertEquals(3 to 2, view<IOIcon>(2).bitmapSize())
    }

    @Test
    fun imageLoadsFromAUrl() {
        // Port 0 lets the system pick a free port, which the spec reads from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { x -> val b = Base64.getDecoder().decode(png54); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
        server.start()
        try {
            page("{id:2, nativeElementIdentifier:'Image', styles:{background:{imageURL:'http://127.0.0.1:${server.address.port}/a.png'}}}")
            val image = view<IOImage>(2).image
            // Loading is asynchronous, so the test polls until a drawable appears.
            Player.waitFor { image.drawable != null }
            assertEquals(5 to 4, image.bitmapSize())
        } finally { server.stop(0) }
    }

    @Test
    fun imageSourceForms() {
        page()
        // Relative image names are looked up in the resources folder under the script directory.
        val resources = File(ScriptLoader.getOrCreateIOScriptDirectory(), "resources")
        File(resources, "pic.svg").writeText("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect fill=\"##COLOR##\"/></svg>")
        File(resources, "local.png").writeBytes(Base64.getDecoder().decode(png54))
        fun image(id: Int, url: String) = JSONObject().put("id", id).put("parentId", 1).put("addAtIndex", -1).put("name", "i$id")
            .put("nativeElementIdentifier", "Image").put("styles", JSONObject().put("background", JSONObject().put("imageURL", url).put("iconColor", "#00ff00")))
        render(image(2, "http://127.0.0.1:1/missing.png"), image(3, "data:image/png;base64,$png32"))
        val failed = view<IOImage>(2).image
        Player.waitFor { failed.drawable != null && view<IOImage>(3).image.drawable != null }
        // An unreachable URL (port 1) is expected to show the error drawable, scaled with
        // CENTER_INSIDE. The data: URL is decoded in place.
        assertEquals(R.drawable.error, shadowOf(failed.drawable).createdFromResId)
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, failed.scaleType)
        assertEquals(3 to 2, view<IOImage>(3).image.bitmapSize())
        render(image(4, "pic.svg"))
        // A relative .svg name goes through SvgToImage, and the ##COLOR## token in the file is
        // expected to be replaced by iconColor.
        assertTrue(answerSvg(png54).contains("fill=\\\"#00ff00\\\""))
        assertEquals(5 to 4, view<IOImage>(4).image.bitmapSize())
        render(image(5, "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"))
        // Inline SVG markup is rendered at 34×34 with the key 'nokey'.
        assertTrue(answerSvg(png32).contains(", 34, 34, 'nokey', "))
        assertEquals(3 to 2, view<IOImage>(5).image.bitmapSize())
        // kept hidden (unmeasured): Robolectric's legacy ImageDecoder decodes no file URI
        render("{id:6, nativeElementIdentifier:'HorizontalStack', styles:{visible:false}}", image(7, "local.png").put("parentId", 6))
        // Reads ImageView's private mUri to check which file URI was handed to the view.
        val uri = ImageView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(view<IOImage>(7).image)
        assertEquals(Uri.fromFile(File(resources, "local.png")), uri)
    }

    @Test
    fun stackVisibleForms() {
        page("{id:2, nativeElementIdentifier:'HorizontalStack'}", "{id:3, nativeElementIdentifier:'VerticalStack'}")
        // Only the JSON boolean true and the number 1 show the stacks, and a missing visible also
        // leaves them shown. false, 0 and the string 'true' hide them. Each row runs for both
        // stack kinds.
        for ((visible, shown) in listOf("false" to false, "1" to true, "0" to false, "'true'" to false, "true" to true, "null" to true)) {
            for (id in 2..3) modify(if (visible == "null") "{id:$id, styles:{}}" else "{id:$id, styles:{visible:$visible}}")
            assertEquals(visible, listOf(shown, shown), (2..3).map { view<View>(it).visibility == View.VISIBLE })
        }
    }

    @Test
    fun paddingForms() {
        page("{id:2, nativeElementIdentifier:'Label', styles:{padding:5}}", "{id:3, nativeElementIdentifier:'TextInput', styles:{padding:2}}")
        fun pads(id: Int) = view<View>(id).run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) }
        assertEquals(List(4) { dp(5) }, pads(2))
        // A TextInput's left padding never drops below 12 px, so padding 2 yields maxOf(12, dp(2))
        // on the left only.
        assertEquals(listOf(maxOf(12, dp(2)), dp(2), dp(2), dp(2)), pads(3))
        modify("{id:2, styles:{padding:{left:1, top:2}}}")
        modify("{id:3, styles:{padding:{left:20, bottom:4}}}")
        assertEquals(listOf(dp(1), dp(2), 0, 0), pads(2))
        assertEquals(listOf(maxOf(12, dp(20)), 0, 0, dp(4)), pads(3))
        // A fractional padding such as 2.5 leaves the earlier padding unchanged.
        modify("{id:2, styles:{padding:2.5}}")
        assertEquals(listOf(dp(1), dp(2), 0, 0), pads(2))
    }

    @Test
    fun colourForms() {
        // Colours may be names like 'blue' or #AARRGGBB with alpha kept. An invalid textColor must
        // not stop the label rendering, and a QueryList with empty styles is expected to fill its
        // parent's width.
        page("{id:2, nativeElementIdentifier:'Label', text:'a', styles:{textColor:'blue', background:{color:'#80ff0000'}}}",
            "{id:3, nativeElementIdentifier:'Label', text:'bad', styles:{textColor:'nonsense', background:{color:'#00ff00'}}}",
            "{id:4, nativeElementIdentifier:'QueryList', styles:{}}")
        val label = view<IOLabel>(2)
        assertEquals(Color.BLUE, label.currentTextColor)
        assertEquals(0x80ff0000.toInt(), (label.background as ColorDrawable).color)
        // A modify with empty styles keeps the existing background.
        modify("{id:2, text:'b', styles:{}}")
        assertEquals(0x80ff0000.toInt(), (label.background as ColorDrawable).color)
        assertTrue(view<IOLabel>(3).isShown)
        assertEquals("bad", view<IOLabel>(3).text.toString())
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view<View>(4).layoutParams.width)
    }

    @Test
    fun eventsDecideClickable() {
        page("{id:2, nativeElementIdentifier:'Label', text:'a', events:['onClick']}",
            "{id:3, nativeElementIdentifier:'Label', text:'b', events:['onActivate', 'bogus']}",
            "{id:4, nativeElementIdentifier:'Label', text:'c', events:[]}")
        // A known event such as onClick or onActivate makes the view clickable; 'bogus' and an
        // empty list add nothing.
        assertEquals(listOf(true, true, false), (2..4).map { view<View>(it).isClickable })
        for (id in 2..4) Player.tap(view(id))
        assertEquals(listOf(event(2, "onClick"), event(3, "onActivate")), Player.newCalls().filter { it.startsWith("nativeEventTrigger") })
        // A modify without events makes the view non-clickable again.
        modify("{id:2}")
        assertFalse(view<View>(2).isClickable)
    }

    @Test
    fun transformForms() {
        // A plain number for rotateZ is taken as degrees.
        page("{id:2, nativeElementIdentifier:'Label', styles:{transforms:{rotateZ:30}}}")
        val label = view<View>(2)
        assertEquals(30f, label.rotation)
        // Values that fail to parse ('abc', 'far') leave the rotation at the last valid 45. The
        // last row only changes translateX, over 500 ms.
        for ((t, r) in listOf("{rotateZ:'45deg'}" to 45f, "{rotateZ:'abc', translateX:'far'}" to 45f, "{translateX:'-60px', duration:500}" to 45f)) {
            modify("{id:2, styles:{transforms:$t}}")
            assertEquals(t, r, label.rotation)
        }
        // Idling 600 ms outlasts the 500 ms animation, so translationX has reached −60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(-60f, label.translationX)
    }
}

/** Plays svgToBase64Script.html's answer to the last svgToPng call; returns that call. */
internal fun answerSvg(png: String): String {
    val web = shadowOf(SvgToImage.webView)
    val script = web.lastEvaluatedJavascript
    // Reads the last four arguments of the last evaluated script: width, height, the key in either
    // quote style, and the call id. For example, a script ending in ", 34, 34, 'nokey', 5)" yields
    // 34, 34, nokey, 5. The !! fails the test when no svgToPng call has been made.
    val m = Regex(""", (\d+), (\d+), ["']([^"']*)["'], (\d+)\)$""").find(script)!!
    (web.getJavascriptInterface("SvgToImage") as SvgToImageJsInterface).jsPostMessage("svgToPng",
        JSONObject().put("callId", m.groupValues[4].toInt()).put("key", m.groupValues[3]).put("imgData", png).toString())
    // Lets the posted reply be handled, so the caller can check the drawable right after this
    // returns.
    Player.idle()
    return script
}
