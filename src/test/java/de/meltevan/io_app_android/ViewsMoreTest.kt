/*
 * Drives the remaining native view components through the command path the page uses, then checks
 * what the widgets show and which JavaScript calls come back. Each test builds JSON view specs
 * with v() and size(), posts them through Player as RenderViewComponent or other commands, and
 * then acts on the Android side: taps, dialog items, permission and activity results, scrolling
 * and camera frames. view() looks components up by id in the bridge's component map. event() reads
 * the newly recorded calls away and parses the JSON argument of the matching nativeEventTrigger
 * calls. GalleryPictures is the content provider the gallery test registers so that a picked
 * content URI resolves to a real file.
 */
package de.meltevan.io_app_android

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.vision.CameraSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.meltevan.io_app_android.viewComponents.*
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Answers every query, whatever its URI or selection, with one row holding the path and the number
 * 90. The caller's projection becomes the cursor's columns, so the caller must ask for two columns
 * in that order. The gallery test expects the 40×20 file it points at to reach the page as 20×40.
 */
class GalleryPictures : ContentProvider() {
    /**
     * Shared companion state: the gallery test writes a temp PNG's path here before registering
     * the provider, and every later query returns it.
     */
    companion object { var path = "" }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply { addRow(arrayOf(path, 90)) }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ViewsMoreTest {
    /**
     * Set anew for each test by Player.start. Tests read its Robolectric shadow for permission
     * requests and started activities, and call onRequestPermissionsResult on it directly.
     */
    private lateinit var act: MainActivity

    @Before
    fun start() {
        act = Player.start()
        // Drops the calls made while starting, so event() and calls() in a test see only what that
        // test caused.
        Player.newCalls()
    }

    private fun json(s: String) = JSONObject(s)
    /**
     * Defaults are name "v$id" and addAtIndex -1, which appends. The extra pairs are added after
     * the defaults, and Map plus keeps the right-hand value, so passing "name" or "addAtIndex"
     * overrides them; page() and the QueryList test rely on this.
     */
    private fun v(id: Int, parent: Int, kind: String, vararg p: Pair<String, Any>) = JSONObject(
        mapOf("id" to id, "parentId" to parent, "name" to "v$id", "nativeElementIdentifier" to kind, "addAtIndex" to -1) + p)
    /**
     * The extra text is spliced inside the styles object after layout, so it must begin with a
     * comma; size(30, ",\"background\":{…}") yields
     * {"layout":{"height":30,"width":"100%"},"background":{…}}.
     */
    private fun size(h: Int, more: String = "") = "styles" to json("""{"layout":{"height":$h,"width":"100%"}$more}""")
    /**
     * All specs go out in one post, in the order given, so a parent must come before its children.
     */
    private fun render(vararg views: JSONObject) = Player.post(*views.map { Player.command("RenderViewComponent", it) }.toTypedArray())
    /**
     * Every page hangs from id 1, a VerticalStack named root_pageContent under parent 0, rendered
     * ahead of the given views.
     */
    private fun page(vararg views: JSONObject) = render(v(1, 0, "VerticalStack", "name" to "root_pageContent"), *views)
    private fun send(cmd: String, vararg p: Pair<String, Any>) = Player.post(Player.command(cmd, JSONObject(mapOf(*p))))
    @Suppress("UNCHECKED_CAST")
    private fun <T> view(id: Int) = Player.bridge.ioComponentView[id] as T
    /**
     * Reads the new calls away and joins them one per line, for regex checks and readable
     * assertion messages.
     */
    private fun calls() = Player.newCalls().joinToString("\n")
    /**
     * Keeps the calls for this id and event name and parses what follows "'name', " minus the
     * closing parenthesis. For example, nativeEventTrigger(2, 'onScroll', {"firstVisibleIndex":2})
     * yields that object. A null payload would make JSONObject throw, so this is used only where a
     * payload is expected. It also consumes the calls, so a second call sees nothing older.
     */
    private fun event(id: Int, name: String) = Player.newCalls().filter { it.startsWith("nativeEventTrigger($id, '$name', ") }
        .map { JSONObject(it.substringAfter("'$name', ").dropLast(1)) }

    /**
     * Sends down and up at the view's centre in window coordinates through the decor view, so the
     * touch passes whatever lies on top, such as the spinner's cover, instead of going straight to
     * the view.
     */
    private fun tapOnScreen(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            act.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        Player.idle()
    }

    /**
     * Turns the base64 field of an onChange payload back into a bitmap.
     */
    private fun picture(call: JSONObject) = Base64.decode(call.getString("base64"), 0).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Camera path: tapping the image opens a chooser, and item 0 asks for CAMERA with request code
     * 1. Granting it starts ACTION_IMAGE_CAPTURE once. The 40×30 capture reaches id 2's onChange
     * and the shown image as 1000×1000, while id 3, which has no events, stays silent.
     */
    @Test
    fun fileInputAsksForCameraAndSendsThePicture() {
        page(v(2, 1, "FileInput", size(100), "events" to JSONArray(listOf("onChange"))), v(3, 1, "FileInput", size(100)))
        val input = view<IOFileInput>(2)
        Player.tap(input.image)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).nextStartedActivityForResult.intent.action)
        act.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 1, picker.intent.action to picker.requestCode)
        // Only one activity may start after the grant; a second capture intent would show up here.
        assertNull(shadowOf(act).nextStartedActivityForResult)
        shadowOf(act).receiveResult(picker.intent, RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        Player.idle()
        // Both inputs share the activity's result path, so this checks that the result reaches
        // only the input that asked.
        assertFalse(Player.calls.any { it.startsWith("nativeEventTrigger(3, ") })
        val sent = picture(event(2, "onChange").single())
        assertEquals(1000 to 1000, sent.width to sent.height)
        assertEquals(1000, (input.image.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
    }

    /**
     * READ_EXTERNAL_STORAGE is granted up front, so item 1 goes straight to ACTION_PICK with
     * request code 2. A cancelled pick sends nothing, and a picked content URI is read through
     * GalleryPictures. Denying CAMERA after item 0 starts nothing.
     */
    @Test
    fun fileInputGalleryTurnsThePictureAndIgnoresRefusals() {
        shadowOf(act.application).grantPermissions(READ_EXTERNAL_STORAGE)
        // A real PNG file is written because the picked URI resolves to this path, which is then
        // decoded.
        GalleryPictures.path = File.createTempFile("pic", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        Robolectric.setupContentProvider(GalleryPictures::class.java, "pictures")
        page(v(2, 1, "FileInput", size(100)))
        val input = view<IOFileInput>(2)
        Player.tap(input.image)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 2, picker.intent.action to picker.requestCode)
        // The cancelled result carries null data. The single() below proves it produced no
        // onChange.
        shadowOf(act).receiveResult(picker.intent, RESULT_CANCELED, null)
        Player.tap(input.image)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(Uri.parse("content://pictures/1")))
        Player.idle()
        val sent = picture(event(2, "onChange").single())
        assertEquals(20 to 40, sent.width to sent.height)
        Player.tap(input.image)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).nextStartedActivityForResult.intent.action)
        // Request code 1 with a denial must not lead to a capture intent, as the next line checks.
        act.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertNull(shadowOf(act).nextStartedActivityForResult)
    }

    /**
     * Encodes a blank w×h PNG as base64 without line breaks, the form answerSvg passes back as the
     * rendered icon.
     */
    private fun png(w: Int, h: Int) = Base64.encodeToString(java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)

    /**
     * Both an Icon and an Image with iconName render through SvgToImage. The icon's first request
     * is answered before the image is rendered. A colour change then issues a fresh svgToPng
     * script per component, and switching the image to a data URL replaces its drawable.
     */
    @Test
    fun iconsAndImagesShowTheirLastConfiguration() {
        fun icon(color: String) = json("""{"background":{"iconName":"circle","iconColor":"$color"}}""")
        page(v(2, 1, "Icon", "styles" to icon("#123456")))
        answerSvg(png(3, 2))
        render(v(3, 1, "Image", "styles" to icon("#123456")))
        for (id in listOf(2, 3)) {
            send("ModifyComponents", "id" to id, "styles" to icon("#65432$id"))
            // The colour ends in the id, #654322 for id 2 and #654323 for id 3, so each answered
            // script is tied to its own component.
            assertTrue(answerSvg(png(5, 4)).contains("#65432$id"))
        }
        val image = view<IOImage>(3).image
        val shown = image.drawable
        send("ModifyComponents", "id" to 3, "styles" to json("""{"background":{"imageURL":"data:image/png;base64,QUJD="}}"""))
        // Compares by identity: the wait ends only once a different drawable object is shown.
        Player.waitFor(5) { image.drawable !== shown }
    }

    @Test
    fun queryListPlacesRowsAndReportsScrolling() {
        // Twenty labels, ids 3 to 22, are appended; id 30 then comes with addAtIndex 1, and the
        // assertions expect it at adapter position 19 of 21, second last.
        val rows = (3..22).map { v(it, 2, "Label", "text" to "row $it") }
        page(v(2, 1, "QueryList", size(100, ""","background":{"color":"#00ff00"}""")), *rows.toTypedArray(),
            v(30, 2, "Label", "text" to "second last", "addAtIndex" to 1))
        val list = view<IOVerticaList>(2)
        assertEquals(21, list.count)
        assertEquals(list.adapter.getView(19, null, list), view<View>(30))
        assertEquals(Color.GREEN, (list.background as ColorDrawable).color)
        send("RemoveComponent", "id" to 3)
        // Removing id 3 shifts every row up, so positions 0 and 1 now hold rows 4 and 5.
        assertEquals(listOf("row 4", "row 5"), (0..1).map { (list.adapter.getView(it, null, list) as TextView).text.toString() })
        // Drops the calls caused by the removal so that only scroll reports remain.
        Player.newCalls()
        // Scrolls two row heights plus 5 px. The third row, index 2, is then first and partly off
        // the top, and its negative top is what scrollPosition reports.
        list.scrollListBy(list.getChildAt(0).height * 2 + 5)
        Player.idle()
        val scrolled = event(2, "onScroll").last()
        assertEquals(2, scrolled.getInt("firstVisibleIndex"))
        // lastVisibleIndex is expected one past the list's lastVisiblePosition.
        assertEquals(list.lastVisiblePosition + 1, scrolled.getInt("lastVisibleIndex"))
        assertTrue(list.getChildAt(0).top < 0)
        assertEquals(list.getChildAt(0).top, scrolled.getInt("scrollPosition"))
    }

    @Test
    fun verticalScrollGoesToTheEndAndReportsScrolling() {
        // With scrollPosition "end", the 400-high spacer in a 100-high scroll view is expected at
        // scrollY 300 (400 − 100). The layout report and the callback for callbackId 7 follow
        // right after rendering.
        page(v(2, 1, "VerticalScroll", size(100), "scrollPosition" to "end", "callbackId" to 7),
            v(3, 2, "VerticalStack"), v(4, 3, "Spacer", size(400)))
        val scroll = view<IOVerticalScroll>(2)
        assertEquals(300, scroll.scrollY)
        val seen = calls()
        assertTrue(seen, Regex("""onNativeScrollViewLayoutDidChange', \{"scrollWidth":\d+,"scrollHeight":400,"scrollTop":300,"scrollLeft":0,"viewId":2}""").containsMatchIn(seen))
        assertTrue(seen, seen.contains("NativeInterfaceCallback('7', {})"))
        scroll.scrollTo(0, 100)
        // A scroll right after the initial layout reports nothing; after one second on the main
        // looper, the next scroll sends onScroll with a null payload.
        assertTrue(event(2, "onScroll").isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scroll.scrollTo(0, 50)
        assertTrue(Player.calls.last().startsWith("nativeEventTrigger(2, 'onScroll', null)"))
    }

    /**
     * The spinner adds a RelativeLayout as the parent's last child, sized like the parent and
     * coloured by the spinner's background. Taps on the screen hit it instead of the button until
     * RemoveComponent detaches it.
     */
    @Test
    fun loadingSpinnerCoversItsParentUntilRemoved() {
        page(v(2, 1, "Button", "text" to "Go", "events" to JSONArray(listOf("onClick")), size(50)),
            v(3, 1, "LoadingSpinner", "styles" to json("""{"background":{"color":"#ff0000"}}""")))
        val stack = view<IOVerticalStack>(1)
        val cover = stack.getChildAt(stack.childCount - 1) as RelativeLayout
        assertEquals(Color.RED, (cover.background as ColorDrawable).color)
        assertEquals(stack.width to stack.height, cover.width to cover.height)
        // tapOnScreen rather than Player.tap, so the cover has the chance to take the touch.
        tapOnScreen(view(2))
        assertTrue(event(2, "onClick").isEmpty())
        send("RemoveComponent", "id" to 3)
        assertNull(cover.parent)
        tapOnScreen(view(2))
        assertTrue(Player.calls.contains("nativeEventTrigger(2, 'onClick', null)"))
    }

    @Test
    fun bottomSheetShowsPushedChildren() {
        // Both labels go into the sheet's mainLayout; addAtIndex 0 puts "First" ahead of "In
        // sheet".
        page(v(2, 1, "BottomSheet", size(200)), v(3, 2, "Label", "text" to "In sheet"), v(4, 2, "Label", "text" to "First", "addAtIndex" to 0))
        val sheet = view<IOBottomSheet>(2)
        assertEquals(listOf("First", "In sheet"), sheet.mainLayout.children.map { (it as TextView).text.toString() }.toList())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet.mainLayout).state)
        val label = Player.find("In sheet")!!
        // The sheet's 200 height is expected on its label, with the sheet's layout at top 0 and
        // fully expanded.
        assertEquals(200, label.height)
        assertEquals(0, sheet.mainLayout.top)
    }

    @Test
    fun webviewLoadsItsUrlOrItsHtml() {
        // Id 2 has both a URL and HTML and is expected to load only the URL. Id 3 has HTML only;
        // its loaded data is base64, which the test decodes back. isScrollEnabled false removes
        // the vertical scroll bar, yet a move event still counts as handled.
        page(v(2, 1, "Webview", size(100), "customProps" to json("""{"source":"http://127.0.0.1/doc","sourceHTMLString":"<b>x</b>"}""")),
            v(3, 1, "Webview", size(100), "customProps" to json("""{"sourceHTMLString":"<b>Hi</b>","isScrollEnabled":false}""")))
        val (a, b) = listOf(2, 3).map { view<IOWebview>(it).webview!! }
        assertEquals("http://127.0.0.1/doc", shadowOf(a).lastLoadedUrl)
        assertNull(shadowOf(a).lastLoadData)
        assertEquals("<b>Hi</b>", String(Base64.decode(shadowOf(b).lastLoadData.data, 0)))
        assertTrue(a.isVerticalScrollBarEnabled)
        assertFalse(b.isVerticalScrollBarEnabled)
        assertTrue(b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0)))
    }

    @Test
    fun pdfViewLoadsTheRealPageCount() {
        // Builds a real three-page PDF with PDFBox so the count comes from actually parsing the
        // file.
        val pdf = File.createTempFile("doc", ".pdf").apply { PDDocument().use { d -> repeat(3) { d.addPage(PDPage()) }; d.save(this) } }
        val text = File.createTempFile("doc", ".txt").apply { writeText("not a pdf") }
        page(v(2, 1, "PdfView", size(200), "customProps" to json("""{"source":"${pdf.toURI()}","loadingMessage":"Wait"}""")))
        assertEquals(3, Player.views().filterIsInstance<PDFView>().single().pageCount)
        // Loading shows the loadingMessage as toasts: 11 in all, the last one "Wait" and already
        // cancelled. Loading a text file adds the same 11 (22 in total), so a file that fails to
        // parse gets the same toasts.
        assertEquals(11, ShadowToast.shownToastCount())
        assertEquals("Wait", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
        send("ModifyComponents", "id" to 2, "customProps" to json("""{"source":"${text.toURI()}"}"""))
        assertEquals(22, ShadowToast.shownToastCount())
        assertEquals("Wait", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
    }

    @Test
    fun lineChartLoadsItsHtmlAndRunsAttributeUpdates() {
        page(v(2, 1, "SapionLineChart", size(100), "html" to "<svg><g><path/></g></svg>",
            "attributeUpdate" to json("""{"child":0,"attributeTag":"d","attributeData":"M0 0 L9 9"}""")))
        val web = view<IOSapionLineChart>(2).webview!!
        assertEquals("<svg><g><path/></g></svg>", shadowOf(web).lastLoadData.data)
        // No script runs before the page is committed; onPageCommitVisible applies the pending
        // attributeUpdate, and later updates run at once.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageCommitVisible(web, null)
        // The update becomes document.body.children[0].children["child"].setAttribute(tag, data),
        // with the child index written as a quoted string.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("""document.body.children[0].children["0"].setAttribute("d", "M0 0 L9 9");"""))
        send("ModifyComponents", "id" to 2, "attributeUpdate" to json("""{"child":1,"attributeTag":"stroke","attributeData":"red"}"""))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("""document.body.children[0].children["1"].setAttribute("stroke", "red");"""))
    }

    @Test
    fun mapViewerShowsMarkersAndCamera() {
        // Markers appear in the order of positions, and the camera is expected on the last
        // position at cameraZoom 12.
        page(v(2, 1, "MapViewer", size(200), "customProps" to json("""{"cameraZoom":12,"positions":[{"latitude":52.5,"longitude":13.4},{"latitude":48.1,"longitude":11.6}]}""")))
        var map: GoogleMap? = null
        Player.views().filterIsInstance<MapView>().single().getMapAsync { map = it }
        Player.idle()
        assertEquals(listOf(LatLng(52.5, 13.4), LatLng(48.1, 11.6)), map!!.markers.map { it.position })
        assertEquals(LatLng(48.1, 11.6) to 12f, map!!.cameraPosition to map!!.zoom)
        // The non-object entry "x" is skipped, leaving one marker. Without cameraZoom, the zoom is
        // expected to be 15.
        send("ModifyComponents", "id" to 2, "customProps" to json("""{"positions":["x",{"latitude":1.5,"longitude":2.5}]}"""))
        assertEquals(listOf(LatLng(1.5, 2.5)), map!!.markers.map { it.position })
        assertEquals(15f, map!!.zoom)
    }

    private fun qrFrame(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Copies the ZXing matrix row by row: index i is column i % 200 and row i / 200, black
        // where a module is set.
        return Bitmap.createBitmap(IntArray(200 * 200) { if (m[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun qrScannerSendsTheDecodedText() {
        shadowOf(act.application).grantPermissions(CAMERA)
        page(v(2, 1, "QRScanner", size(200)))
        val camera = CameraSource.current!!
        // The same code twice and then a blank frame are expected to give exactly one onInput,
        // carrying "ticket-42".
        camera.showFrame(qrFrame("ticket-42"))
        camera.showFrame(qrFrame("ticket-42"))
        camera.showFrame(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        Player.idle()
        assertEquals(listOf("ticket-42"), event(2, "onInput").map { it.getString("value") })
    }

    @Test
    fun qrScannerStartsOnlyOnceCameraIsGranted() {
        // Without the CAMERA grant, rendering only asks for it with code 1 and creates no camera
        // source. The grant result creates one and adds a SurfaceView to the scanner.
        val before = CameraSource.current
        page(v(2, 1, "QRScanner", size(200)))
        assertEquals(1, shadowOf(act).lastRequestedPermission.requestCode)
        assertSame(before, CameraSource.current)
        act.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertNotSame(before, CameraSource.current)
        assertTrue(view<IOQRScanner>(2).children.any { it is SurfaceView })
    }

    @Test
    fun navBarSetsTitleColourAndIcons() {
        // A NavBar inside the root_pageContentNavContainer drives the activity's toolbar: its text
        // becomes the title, textColor colours the title's TextView, and its Icon child becomes a
        // menu item whose id is the component id, 4.
        render(json("""{"id":1,"parentId":0,"name":"root_pageContentNavContainer"}"""),
            v(2, 1, "VerticalStack", "name" to "home_pageContent"), v(3, 1, "NavBar"),
            v(4, 3, "Icon", "events" to JSONArray(listOf("onClick")), "styles" to json("""{"background":{"iconName":"plus"}}""")))
        send("ModifyComponents", "id" to 3, "text" to "Home", "styles" to json("""{"textColor":"#ff0000"}"""))
        val bar = act.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Home", bar.title)
        assertEquals(Color.RED, bar.children.filterIsInstance<TextView>().single { it.text == "Home" }.currentTextColor)
        Player.tap(bar.menu.findItem(4).actionView!!)
        assertTrue(Player.calls.contains("nativeEventTrigger(4, 'onClick', null)"))
        send("RemoveComponent", "id" to 4)
        // RemoveComponent on the icon also removes its menu item.
        assertNull(bar.menu.findItem(4))
    }

    @Test
    fun fillerAndSpacerTakeTheirSpace() {
        // The spacer takes exactly 30 and shows its blue background. The filler has no background
        // and grows with flexGrow 1, so the label after it ends at the parent's bottom.
        page(v(2, 1, "Spacer", size(30, ""","background":{"color":"#0000ff"}""")),
            v(3, 1, "Filler", "styles" to json("""{"layout":{"flexGrow":1}}""")), v(4, 1, "Label", "text" to "end"))
        val (spacer, filler, label) = listOf(2, 3, 4).map { view<View>(it) }
        assertEquals(30, spacer.height)
        assertEquals(Color.BLUE, (spacer.background as ColorDrawable).color)
        assertNull(filler.background)
        assertEquals(spacer.bottom, filler.top)
        assertEquals((spacer.parent as View).height, label.bottom)
        assertTrue(filler.height > 30)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun layoutReportsReachThePage() {
        shadowOf(act.application).grantPermissions(CAMERA)
        page(v(2, 1, "Spacer", size(30)), v(3, 1, "QRScanner", size(20)))
        val seen = calls()
        // onNativeLayoutDidChange reports pixels: a height of 30 becomes 60, with width 640.
        // afterNativeLayout for the scanner reports dp: 640 / 2 = 320 wide, top 30 under the
        // spacer, bottom 30 + 20 = 50.
        assertTrue(seen, seen.contains("""JSViewClientDelegate('onNativeLayoutDidChange', {"width":640,"height":60,"viewId":2})"""))
        assertTrue(seen, seen.contains("""afterNativeLayout(3, {"left":0,"right":320,"top":30,"bottom":50,"height":20,"width":320})"""))
        send("ModifyComponents", "id" to 2, "styles" to json("""{"layout":{"height":30}}"""))
        send("ModifyComponents", "id" to 2, "styles" to json("""{"layout":{"height":0}}"""))
        // Neither setting the same height of 30 again nor setting 0 produces a report for id 2;
        // the change to 40 does, as 80 pixels.
        assertFalse(calls().contains("viewId\":2"))
        send("ModifyComponents", "id" to 2, "styles" to json("""{"layout":{"height":40}}"""))
        assertTrue(calls().contains("""{"width":640,"height":80,"viewId":2}"""))
    }
}
