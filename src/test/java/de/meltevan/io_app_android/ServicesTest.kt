/*
 * Drives the app's native services from the page side in Robolectric: each test posts a JSON
 * command as the web page would, then reads back the JavaScript calls the native side queued,
 * using Player.newCalls. Location tests replace the system geocoder with a binder proxy, feed
 * location fixes through the shadow LocationManager, and hand the permission result straight to
 * the activity. Push tests call the Firebase messaging service directly. SVG tests write icon
 * files, capture the script given to the SvgToImage WebView, and answer it through the page's
 * JavaScript interface as the page would.
 */
package de.meltevan.io_app_android

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.ILocationManager
import android.location.Location
import android.location.LocationManager
import android.location.provider.ForwardGeocodeRequest
import android.location.provider.IGeocodeCallback
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import de.meltevan.io_app_android.services.LocationServices
import de.meltevan.io_app_android.services.MyFirebaseMessagingService
import de.meltevan.io_app_android.services.Permissions
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage
import de.meltevan.io_app_android.services.SvgToImageJsInterface
import de.meltevan.io_app_android.viewComponents.IOIcon
import de.meltevan.io_app_android.viewComponents.IOImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Image data the fake page returns as the rendered SVG; the assertions below expect a bitmap 3
     * wide and 2 high from it.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg=="

    @Before
    fun setUp() {
        // The pending location callback ids are shared static state; clearing them stops a request
        // left by an earlier test from being answered by this test's fixes.
        LocationServices.getLocationCallbackIds.clear()
        // Runs first because the helpers below read Player.activity.
        Player.start()
        // Drains the calls made during start-up, so each assertion sees only calls caused by the
        // test itself.
        Player.newCalls()
        // getCurrentLocation is answered here by a network-provider fix, so that provider must be
        // on before any request.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * geocoder() swaps the LOCATION_SERVICE binder; this puts a null proxy back so the swap does
     * not carry into later tests.
     */
    @After
    fun restoreLocationService() = ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager::class.java,
        ReflectionHelpers.createNullProxy(ILocationManager::class.java))

    /**
     * Wraps the JSON as a command for the named native identifier and posts it; loc targets
     * LocationServices.
     */
    private fun send(identifier: String, data: String) = Player.post(Player.command(identifier, JSONObject(data)))
    private fun loc(data: String) = send("LocationServices", data)
    /**
     * The exact script expected for a callback, id quoted and payload raw, e.g. cb(4, "{}") gives
     * NativeInterfaceCallback('4', {}).
     */
    private fun cb(id: Int, json: String) = "NativeInterfaceCallback('$id', $json)"
    /**
     * A getter, so the shadow is read from the current activity each time rather than cached.
     */
    private val locations get() = shadowOf(Player.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private fun fix(provider: String, lat: Double, lon: Double) = Location(provider).apply { latitude = lat; longitude = lon }
    /**
     * Plays the user's answer to the fine-location prompt with the request code Permissions uses,
     * then idles the looper so the work it queues runs.
     */
    private fun permission(granted: Boolean) = Player.activity.onRequestPermissionsResult(Permissions.REQUEST_ACCESS_FINE_LOCATION,
        arrayOf(ACCESS_FINE_LOCATION), intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)).also { Player.idle() }

    /** Plays the system's geocode service (Robolectric 4.18's ShadowGeocoder doesn't answer the synchronous call on SDK 35). */
    private fun geocoder(vararg places: Pair<Double, Double>) = ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager::class.java,
        ReflectionHelpers.createDelegatingProxy(ILocationManager::class.java, object {
            // Answers with the given places in order, cut to the request's maxResults; with no
            // places the result list is empty.
            fun forwardGeocode(r: ForwardGeocodeRequest, c: IGeocodeCallback) =
                c.onResults(places.map { Address(r.locale).apply { latitude = it.first; longitude = it.second } }.take(r.maxResults))
        }))

    @Test
    fun coordinatesForAddressAnswersTheFirstMatch() {
        // Two matches are offered; only the first, 52.52/13.405, must reach the page.
        geocoder(52.52 to 13.405, 48.1 to 11.6)
        loc("""{"cmd":"getCoordinatesForAddress","callbackId":4,"addressString":"Berlin"}""")
        assertEquals(listOf(cb(4, """{"latitude":52.52,"longitude":13.405}""")), Player.newCalls())
    }

    @Test
    fun currentLocationAsksPermissionAndTheFirstFixAnswersEveryRequest() {
        // Without the permission the request only asks for it; no update listener may be
        // registered yet.
        loc("""{"cmd":"getCurrentLocation","callbackId":7}""")
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(Player.activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        // The grant goes into the shadow application before the result is reported, so checks made
        // after the prompt see it as granted.
        shadowOf(Player.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        permission(true)
        // A second request while the first waits; the single fix below must answer both id 7 and
        // id 8 with the same coordinates.
        loc("""{"cmd":"getCurrentLocation","callbackId":8}""")
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.5, 13.4))
        Player.idle()
        val answer = """{"latitude":52.5,"longitude":13.4}"""
        assertEquals(listOf(cb(7, answer), cb(8, answer)), Player.newCalls())
        // A later GPS fix produces no call and no listener is left, so updates stop after the
        // first fix.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.0, 2.0))
        Player.idle()
        assertEquals(emptyList<String>(), Player.newCalls())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun locationErrors() {
        // With no places every lookup comes back empty.
        geocoder()
        // An empty address gives ADDRESS_UNDEFINED, the empty geocode result gives
        // ADDRESS_NOT_FOUND, and a denied permission answers id 3 with
        // SYSTEM_LOCATION_SERVICES_DISABLED.
        loc("""{"cmd":"getCoordinatesForAddress","callbackId":1,"addressString":""}""")
        loc("""{"cmd":"getCoordinatesForAddress","callbackId":2,"addressString":"Nowhere"}""")
        loc("""{"cmd":"getCurrentLocation","callbackId":3}""")
        permission(false)
        assertEquals(listOf(
            cb(1, """{"error":"ADDRESS_UNDEFINED","errorMessage":"Address is not defined for geocoder"}"""),
            cb(2, """{"error":"ADDRESS_NOT_FOUND","errorMessage":"Address not found"}"""),
            cb(3, """{"error":"SYSTEM_LOCATION_SERVICES_DISABLED","errorMessage":"Cannot get location when the system location service is disabled"}""")
        ), Player.newCalls())
        shadowOf(Player.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        loc("""{"cmd":"getCurrentLocation","callbackId":5}""")
        // Disabling GPS while request 5 waits answers it with LOCATION_DISABLED, without a
        // message, and removes the listener.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Player.idle()
        assertEquals(listOf(cb(5, """{"error":"LOCATION_DISABLED"}""")), Player.newCalls())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun pushTokenReachesThePage() {
        // Registering twice yields two identical answers whose token has 36 hex-or-dash
        // characters.
        send("PushNotificationService", """{"cmd":"registerForRemoteNotification"}""")
        send("PushNotificationService", """{"cmd":"registerForRemoteNotification"}""")
        val calls = Player.newCalls()
        assertEquals(2, calls.size)
        assertTrue(calls[0], calls[0].matches(Regex("""PushNotificationServiceDelegate\('onDeviceTokenReceived', \{"token":"[0-9a-f-]{36}"\}\)""")))
        assertEquals(calls[0], calls[1])
        // A new Firebase token is passed to the page unchanged under the same delegate method.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("fresh-token")
        Player.idle()
        assertEquals(listOf("""PushNotificationServiceDelegate('onDeviceTokenReceived', {"token":"fresh-token"})"""), Player.newCalls())
    }

    @Test
    fun pushMessageAndUnregisterOnlyLog() {
        // An incoming message with a uri extra only gets logged; unregistering is logged as
        // unsupported; neither reaches the page.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("uri", "page/1") }))
        send("PushNotificationService", """{"cmd":"unregisterForRemoteNotification"}""")
        val logs = ShadowLog.getLogsForTag("PushNotificationService").map { it.msg }
        assertTrue(logs.toString(), logs.any { it.startsWith("onMessageReceived") && it.contains("uri=page/1") })
        assertTrue(logs.contains("UnregisterForRemoteNotification not possible for android"))
        assertEquals(emptyList<String>(), Player.newCalls())
    }

    /**
     * The last script run in the SvgToImage WebView, i.e. the svgToPng request.
     */
    private val svgScript get() = shadowOf(SvgToImage.webView).lastEvaluatedJavascript
    /** The page's answer, as svgToBase64Script.html gives it. */
    private fun answer(callId: Int, key: String, imgData: String) {
        // Uses the interface registered under "SvgToImage" and posts the svgToPng message as JSON,
        // then idles so the callback runs on the main looper.
        val page = shadowOf(SvgToImage.webView).getJavascriptInterface("SvgToImage") as SvgToImageJsInterface
        page.jsPostMessage("svgToPng", JSONObject().put("callId", callId).put("key", key).put("imgData", imgData).toString())
        Player.idle()
    }
    /**
     * Posts a root VerticalStack with id 1 and one child of the given element type, appended at
     * the end with the given styles.
     */
    private fun render(id: Int, element: String, styles: String) = Player.post(
        Player.command("RenderViewComponent", JSONObject("""{"id":1,"parentId":0,"name":"root_pageContent","nativeElementIdentifier":"VerticalStack"}""")),
        Player.command("RenderViewComponent", JSONObject("""{"id":$id,"parentId":1,"name":"v$id","nativeElementIdentifier":"$element","addAtIndex":-1,"styles":$styles}""")))

    @Test
    fun iconFromSvgFileIsDrawnFromThePageAnswerAndCached() {
        // The icon file lives under resources/ico in the script directory and carries the
        // ##COLOR## placeholder.
        val dir = File(ScriptLoader.getOrCreateIOScriptDirectory(), "resources/ico").apply { mkdirs() }
        File(dir, "star.ico").writeText("<svg fill=\"##COLOR##\">\n<path d=\"M0 0\"/>\n</svg>\n")
        val styles = """{"background":{"iconName":"star","iconColor":"#ff0000"},"layout":{"width":30}}"""
        // Read before rendering: the request must use the current counter, which then advances by
        // one.
        val callId = SvgToImage.callId
        render(2, "Icon", styles)
        // File name, width, height and colour joined by underscores; layout width 30 with no
        // height gives 30 for both sides.
        val key = "star.ico_30_30_#ff0000"
        // The placeholder becomes #ff0000 and the SVG is sent as an escaped JSON string, with /
        // written as \/.
        assertEquals("svgToPng(\"<svg fill=\\\"#ff0000\\\">\\n<path d=\\\"M0 0\\\"\\/>\\n<\\/svg>\\n\", 30, 30, \"$key\", $callId)", svgScript)
        answer(callId, key, png)
        val icon = Player.bridge.ioComponentView[2] as IOIcon
        assertEquals(3, (icon.drawable as BitmapDrawable).bitmap.width)
        // Same styles again: the counter moved only once, so no new request was sent and the
        // cached 3x2 bitmap is reused.
        render(3, "Icon", styles)
        assertEquals(callId + 1, SvgToImage.callId)
        assertEquals(2, ((Player.bridge.ioComponentView[3] as IOIcon).drawable as BitmapDrawable).bitmap.height)
    }

    @Test
    fun imageFromSvgStringTakesItsColourAndTheDefaultSize() {
        val callId = SvgToImage.callId
        // An inline SVG as imageURL takes iconColor and, with no layout size, the 34x34 default;
        // without a file the key is 'nokey', single-quoted.
        render(2, "Image", """{"background":{"imageURL":"<svg width='9' fill='##COLOR##'/>","iconColor":"#00ff00"},"layout":{}}""")
        assertEquals("svgToPng(\"<svg width='9' fill='#00ff00'\\/>\", 34, 34, 'nokey', $callId)", svgScript)
        answer(callId, "nokey", png)
        // The answered request's callback entry is removed.
        assertFalse(SvgToImage.callbackDictionary.containsKey(callId))
        val image = (Player.bridge.ioComponentView[2] as IOImage).image
        assertEquals(3, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun svgSizesMissingFilesAndUnknownAnswers() {
        val got = mutableListOf<String>()
        // A zero side takes the other side's value: 0x20 becomes 20x20 and 12x0 becomes 12x12.
        SvgToImage.getBase64("<svg/>", "red", 0, 20) { got.add(it) }
        assertTrue(svgScript, svgScript.contains(", 20, 20, 'nokey'"))
        SvgToImage.getBase64("<svg/>", "red", 12, 0) { got.add(it) }
        assertTrue(svgScript, svgScript.contains(", 12, 12, 'nokey'"))
        // An answer for an id no request used is ignored and calls nothing.
        answer(SvgToImage.callId + 5, "none.svg_34_34_red", png)
        // A missing SVG file answers once with an empty string, the only entry in got.
        SvgToImage.getBase64(Uri.fromFile(File(Player.activity.filesDir, "none.svg")), "red", 0, 0) { got.add(it) }
        assertEquals(listOf(""), got)
    }
}
