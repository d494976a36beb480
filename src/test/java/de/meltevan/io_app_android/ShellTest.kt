/*
 * Tests the app shell around the web client: downloading and unpacking the client, the fallback
 * when the server is unreachable, the developer URL page, version and minimum-requirement checks,
 * the debug menu and console, debug snapshot upload with retries, notification deep links, back
 * navigation and forwarding of activity results. Player starts MainActivity against a local server
 * that serves a client folder and records each request path; tests then drive dialogs and views
 * and inspect files under the app's files directory. The io.host system property picks the server
 * address, and loopback port 1 stands for one that cannot be reached. stop() shuts the server
 * after every test.
 */
package de.meltevan.io_app_android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import de.meltevan.io_app_android.debugger.DebugActivity
import de.meltevan.io_app_android.debugger.IOLogType
import de.meltevan.io_app_android.debugger.IOLogger
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.services.FileUploader
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.PersistedFileStorage
import de.meltevan.io_app_android.services.ScriptLoader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder the client is unpacked into and loaded from.
     */
    private val scripts get() = File(app.filesDir, "io_scripts_2")
    /**
     * Holds debug snapshots that still wait for upload; a successful upload empties it.
     */
    private val snapshots get() = File(app.filesDir, "debug-snapshot")

    @After
    fun stop() {
        // Stops whichever server Player.start or Player.serve left and clears the field so no
        // later test sees it.
        Player.server?.stop()
        Player.server = null
    }

    /**
     * Writes each name/text pair under a fresh temp folder, creating parent folders so nested
     * names such as js/app.js work.
     */
    private fun client(vararg files: Pair<String, String>) = Files.createTempDirectory("client").toFile().also { d ->
        files.forEach { (name, text) -> File(d, name).apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    /** Launches MainActivity against an unreachable server without waiting for the page. */
    private fun launch(intent: Intent? = null): WebView? {
        // Returns the WebView that existed before, so newPage can wait for a different instance.
        Player.reset()
        // Set before the activity is built so its start-up download goes to the unreachable
        // address.
        System.setProperty("io.host", "http://127.0.0.1:1")
        val before = if (JSInterface.isWebViewInitialized) JSInterface.webView else null
        Player.activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return before
    }

    /**
     * Waits until a WebView exists and is not the one passed in, i.e. the page was rebuilt.
     */
    private fun newPage(before: WebView?) = Player.waitFor { JSInterface.isWebViewInitialized && JSInterface.webView !== before }

    /**
     * Searches every window's view tree, so dialog messages and buttons count too; only visible
     * TextViews whose text contains the string match.
     */
    private fun shown(text: String) =
        Player.roots().flatMap { Player.views(it).toList() }.any { it.isShown && it is TextView && it.text.contains(text) }

    /**
     * Opens the debug menu through the page command and picks the named item.
     */
    private fun menu(item: String) {
        Player.post(Player.command("ShowDebugMenu", JSONObject()))
        Player.answerDialog(item)
    }

    /**
     * Moves the main looper's clock forward so delayed posts due within that time run.
     */
    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Maps each entry name to its bytes; nextEntry returns null at the end, which ends the
     * sequence.
     */
    private fun entries(zip: File) = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
    }

    @Test
    fun startDownloadsClientWithProgressAndKeepsMd5() {
        val dir = client("index.html" to "<html>v1</html>", "js/app.js" to "one()")
        Player.start(dir)
        // A first start fetches the index and then the whole client archive.
        assertEquals(listOf("/Do/GetIndexHTML", "/Do/GetClientArchive"), Player.server!!.requests)
        assertEquals("<html>v1</html>", File(scripts, "index.html").readText())
        assertEquals("one()", File(scripts, "js/app.js").readText())
        assertEquals("file://$scripts/index.html", shadowOf(JSInterface.webView).lastLoadedUrl)
        // The loading screen is the other WebView; reporting its page as visible lets the scripts
        // queued for it run.
        val loading = Player.views().filterIsInstance<WebView>().first { it !== JSInterface.webView }
        shadowOf(loading).webViewClient.onPageCommitVisible(loading, "file:///android_asset/loadingScreen.html")
        Player.idle()
        val s = Player.loadingScripts
        assertTrue(s.contains("file:///android_asset/loadingScreen.html"))
        // Each call is step index then fraction: steps 0, 2 and 3 reach 1.0 and step 1 also
        // reports intermediate values.
        assertTrue(s.containsAll(listOf("setProgress(0,0.0)", "setProgress(0,1.0)", "setProgress(2,1.0)", "setProgress(3,1.0)")))
        assertTrue(s.any { it.startsWith("setProgress(1,") })
        // The colour is set first and the same script ends with four steps of 1000 ms each.
        assertTrue(s.any { it.startsWith("setColor('--primary-ci', '#02549E');") && it.endsWith("setStepList([{msExpected: 1000},{msExpected: 1000},{msExpected: 1000},{msExpected: 1000}])") })

        Player.start(dir)
        // With an unchanged client only the index is requested; after app.js changes the archive
        // is fetched and unpacked again.
        assertEquals(listOf("/Do/GetIndexHTML"), Player.server!!.requests)
        File(dir, "js/app.js").writeText("two()")
        Player.start(dir)
        assertEquals(listOf("/Do/GetIndexHTML", "/Do/GetClientArchive"), Player.server!!.requests)
        assertEquals("two()", File(scripts, "js/app.js").readText())

        // an archive without folder entries unpacks whole; a cut-off one fails instead of counting as done
        val zip = File(app.filesDir, "cut.zip")
        // A fixed seed keeps the 4000 bytes the same on every run.
        val data = Random(1).nextBytes(4000)
        // One entry, lib/x.js, with no folder entry for lib, so unzip must create the folder
        // itself.
        zip.writeBytes(ByteArrayOutputStream().also { b -> ZipOutputStream(b).use { it.putNextEntry(ZipEntry("lib/x.js")); it.write(data) } }.toByteArray())
        ScriptLoader.unzip(zip.path, scripts.path)
        assertArrayEquals(data, File(scripts, "lib/x.js").readBytes())
        // Keeping only the first 1000 bytes cuts the entry short; unzip must throw.
        zip.writeBytes(zip.readBytes().copyOf(1000))
        assertTrue(runCatching { ScriptLoader.unzip(zip.path, scripts.path) }.isFailure)
    }

    @Test
    fun unreachableServerFallsBackToBundledClientOrOffersTryAgain() {
        // A plain empty file now sits where the script folder goes.
        scripts.writeText("")
        val before = launch()
        // The unreachable server leads to the connection error dialog.
        Player.waitFor { Player.dialog != null }
        assertTrue(shown("Please check your internet connection and try again."))
        // Change Url opens the developer page; submitting the unchanged URL fails again and shows
        // another dialog.
        Player.answerDialog("Change Url")
        assertTrue(shown("Developer page"))
        Player.find("Submit")!!.performClick()
        Player.waitFor { Player.dialog != null }
        scripts.delete()
        // With the file removed, Ok falls back to the bundled client: index.html matches the asset
        // copy and the bundled icons are unpacked too.
        Player.answerDialog("Ok")
        newPage(before)
        assertEquals(app.assets.open("index.html").reader().readText(), File(scripts, "index.html").readText())
        assertTrue(File(scripts, "resources/ico/circle.ico").exists())
        assertEquals("file://$scripts/index.html", shadowOf(JSInterface.webView).lastLoadedUrl)
    }

    @Test
    fun developerPageDownloadsFromTypedUrl() {
        Player.start()
        // A second server serving its own client; the input still shows the current host first.
        val server = Player.serve(client("index.html" to "<html>dev</html>"))
        menu("Change IP")
        assertTrue(shown("Developer page"))
        val input = Player.views().filterIsInstance<EditText>().single()
        assertEquals("http://127.0.0.1:1", input.text.toString())
        input.setText(server.url)
        val before = JSInterface.webView
        Player.find("Submit")!!.performClick()
        newPage(before)
        // The typed URL is stored under scriptUrl and used for both download requests.
        assertEquals(server.url, PersistedFileStorage.get("scriptUrl"))
        assertEquals(listOf("/Do/GetIndexHTML", "/Do/GetClientArchive"), server.requests)
        assertEquals("<html>dev</html>", File(scripts, "index.html").readText())
    }

    @Test
    fun loadedPageGetsVersionsAndDeviceIdAndRequirementIsChecked() {
        // Set before start so the page receives it as window.DeviceId.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        Player.start()
        val calls = Player.newCalls()
        assertTrue(calls.contains("var AppFwVersion = '1.2.61'; IOVersion"))
        assertTrue(calls.contains("window.DeviceId = 'dev-42'"))
        assertTrue(JSInterface.CloudVersion.contains("1.0.0"))
        assertNull(Player.dialog)
        // Player.values answers the page's value lookups; requiring framework 1.3.0 while the app
        // is 1.2.61 must raise the alert.
        Player.values["MinimumRequirement"] = """{"ANDROID_OS_VERSION": "5", "ANDROID_FW_VERSION": "1.3.0"}"""
        Player.pageVisible()
        assertTrue(shown("Version requirement not fulfilled"))
        assertTrue(shown("App framework: Required - 1.3.0. Current - 1.2.61"))
        assertEquals("Ok", okButton())
        Player.dialog!!.dismiss()
        // A "null" requirement also raises the alert.
        Player.values["MinimumRequirement"] = "null"
        Player.pageVisible()
        assertTrue(shown("Version requirement not fulfilled"))
        assertEquals("Ok", okButton())
    }

    /**
     * Text of the visible positive button; a hidden button gives null text, which toString turns
     * into "null".
     */
    private fun okButton() = (Player.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).takeIf { it.isShown }?.text.toString()

    @Test
    fun minimumRequirementComparesNumbersPartByPart() {
        Player.start()
        // Sets a requirement, makes the page visible, reports whether the alert showed, then
        // dismisses it for the next case.
        fun alert(requirement: String): Boolean {
            Player.values["MinimumRequirement"] = requirement
            Player.pageVisible()
            return shown("Version requirement not fulfilled").also { Player.dialog?.dismiss(); Player.idle() }
        }
        // Parts compare as numbers: 1.2.9 is met by 1.2.61 because 9 < 61, while 1.10.0 is not
        // because 10 > 2.
        assertFalse(alert("""{"ANDROID_OS_VERSION": "5", "ANDROID_FW_VERSION": "1.2.9"}"""))
        assertTrue(alert("""{"ANDROID_OS_VERSION": "5", "ANDROID_FW_VERSION": "1.10.0"}"""))
        // An OS version of 99 is above the device's, so it alerts.
        assertTrue(alert("""{"ANDROID_OS_VERSION": "99", "ANDROID_FW_VERSION": "1.0.0"}"""))
        assertFalse(alert("""{"ANDROID_OS_VERSION": "5", "ANDROID_FW_VERSION": "1.3"}"""))
        // A requirement without ANDROID_FW_VERSION alerts as well.
        assertTrue(alert("""{"ANDROID_OS_VERSION": "5"}"""))
    }

    @Test
    fun debugMenuOpensByShakeOrCommandAndItsItemsWork() {
        Player.start()
        Player.values["EnableShakeDebugConsole"] = "false"
        // With EnableShakeDebugConsole false a shake opens nothing; the clock then moves a second
        // before shaking again.
        Player.shake()
        assertNull(Player.dialog)
        tick(1000)
        Player.values["EnableShakeDebugConsole"] = "true"
        Player.shake()
        val list = (Player.dialog as AlertDialog).listView.adapter
        // The menu lists exactly these five items in this order.
        assertEquals(listOf("Change IP", "Force reload app", "Show console", "Send debug snapshot", "Run test"),
            (0 until list.count).map { list.getItem(it).toString() })
        Player.answerDialog("Show console")
        // Show console starts DebugActivity.
        assertEquals(DebugActivity::class.java.name, shadowOf(Player.activity).nextStartedActivity.component!!.className)
        Player.newCalls()
        // Run test closes the menu at once and calls StartIOTest() only after 1000 ms.
        menu("Run test")
        assertNull(Player.dialog)
        tick(1000)
        assertEquals(listOf("StartIOTest()"), Player.newCalls())
        val before = JSInterface.webView
        // Force reload builds a new WebView that loads the local index again.
        menu("Force reload app")
        newPage(before)
        assertEquals("file://$scripts/index.html", shadowOf(JSInterface.webView).lastLoadedUrl)
    }

    @Test
    fun debugConsoleListsPageConsoleAndNativeLogsReachIt() {
        Player.start()
        val messages = """[{"type":"log","args":["a"]},{"type":"warn","args":["b"]},{"type":"error","args":["c"]}]"""
        // DebugActivity reads consoleMessages from the page: one row per message showing its args
        // as JSON, log with no background, warn yellow and error red.
        Player.values["consoleMessages"] = messages
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        Player.idle()
        val rows = debug.findViewById<LinearLayout>(R.id.debugLayout)
        fun texts() = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("[\"a\"]", "[\"b\"]", "[\"c\"]"), texts())
        assertEquals(listOf(null, Color.YELLOW, Color.RED), (0 until 3).map { (rows.getChildAt(it).background as ColorDrawable?)?.color })
        // Copy puts the raw message JSON on the clipboard.
        debug.findViewById<Button>(R.id.btnCopy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(messages, clipboard.primaryClip!!.getItemAt(0).text)
        Player.newCalls()
        Player.values["consoleMessages"] = "[]"
        // Clear sets consoleMessages = [] in the page and empties the list.
        debug.findViewById<Button>(R.id.btnClear).performClick()
        Player.idle()
        assertTrue(Player.newCalls().contains("consoleMessages = []"))
        assertEquals(listOf<String>(), texts())
        Player.values["consoleMessages"] = """[{"type":"log","args":["d"]}]"""
        // Refresh reads the messages again and shows the new one.
        debug.findViewById<Button>(R.id.btnRefresh).performClick()
        Player.idle()
        assertEquals(listOf("[\"d\"]"), texts())

        // Native logs reach the page as console.log, warn and error calls, with quotes inside the
        // message escaped.
        IOLogger.logD(IOLogType.V, "Tag", "plain")
        IOLogger.logW(IOLogType.V, "Tag", "say \"hi\"")
        IOLogger.logE(IOLogType.V, "Tag", "bad")
        Player.idle()
        assertEquals(listOf("console.log(\"Tag\", \"plain\")", "console.warn(\"Tag\", \"say \\\"hi\\\"\")", "console.error(\"Tag\", \"bad\")"),
            Player.newCalls().filter { it.startsWith("console.") })
    }

    /**
     * clientData itself is a JSON string nested inside the JSON, and it is stored in the zip
     * exactly as that string.
     */
    private val clientData = """{"userId": "u7", "clientLogs": ["l1"], "clientData": "{\"k\":1}"}"""

    @Test
    fun snapshotWithCommentIsZippedAndUploaded() {
        Player.start()
        val server = Player.serve(client("index.html" to "x"))
        Player.values["ClientDebugData"] = clientData
        menu("Send debug snapshot")
        val comment = Player.dialog as AlertDialog
        // Submitting an empty comment shows an error; after Ok the comment dialog is still open.
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Player.idle()
        assertTrue(shown("Comments cannot be empty."))
        Player.answerDialog("Ok")
        assertTrue(comment.isShowing)
        // With a comment the upload starts, the dialog closes and a background notice is shown.
        Player.views(comment.window!!.decorView).filterIsInstance<EditText>().single().setText("it broke")
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Player.idle()
        uploaded()
        assertFalse(comment.isShowing)
        assertTrue(shown("Debug snapshot upload in progress in background."))
        assertTrue(server.requests.contains("/Do/UploadDebugSnapshot"))
        // The upload arrives as digits.zip with exactly these ten entries; snapshot.jpg starts
        // with the JPEG marker FF D8.
        val zip = server.uploadDir.listFiles()!!.single()
        assertTrue(zip.name.matches(Regex("\\d+\\.zip")))
        val e = entries(zip)
        assertEquals(setOf("snapshot.jpg", "osVersion.txt", "appFwVersion.txt", "cloudVersion.txt", "deviceDetails.txt", "recorded.txt",
            "clientData.txt", "clientLogs.txt", "userId.txt", "comment.txt"), e.keys)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), e.getValue("snapshot.jpg").take(2))
        assertEquals("it broke", String(e.getValue("comment.txt")))
        assertEquals("{\"k\":1}", String(e.getValue("clientData.txt")))
        assertEquals("u7", String(e.getValue("userId.txt")))
        assertEquals("[\"l1\"]", String(e.getValue("clientLogs.txt")))
        assertEquals("1.2.61", String(e.getValue("appFwVersion.txt")))
        // After a successful upload nothing is left pending and the menu reports one upload.
        assertEquals(listOf<String>(), snapshots.list()!!.toList())
        assertEquals(1, Player.activity.uploadedSnapshots)
        Player.post(Player.command("ShowDebugMenu", JSONObject()))
        assertTrue(shown("1 snapshot(s) uploaded."))
        // Without ClientDebugData the userId entry holds the text "null".
        Player.values.remove("ClientDebugData")
        Player.post(Player.command("IOAppUITest", JSONObject("""{"method": "uploadDebugSnapshot", "comment": "c", "callbackId": 1}""")))
        uploaded()
        assertEquals("null", String(entries(server.uploadDir.listFiles()!!.single { it != zip }).getValue("userId.txt")))

        // the file part carries the name a multipart form field must have
        val body = StringBuilder()
        // Port 0 lets the system pick a free port; the handler records the body and answers "ok",
        // 2 bytes long.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        http.createContext("/") { ex -> body.append(String(ex.requestBody.readBytes())); ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) } }
        val file = File(app.filesDir, "a.zip").apply { writeText("zz") }
        assertEquals("ok", FileUploader.multipartRequest("http://127.0.0.1:${http.address.port}/", HashMap(), file.path, "application/zip"))
        http.stop(0)
        assertTrue(body.toString(), body.contains(Regex("Content-Disposition: form-data; name=\"[^\"]+\"; filename=\"a.zip\"\r\n")))
    }

    /**
     * Waits until no snapshot upload is running.
     */
    private fun uploaded() = Player.waitFor { !Player.activity.isUploadSnapshotInProgress }

    @Test
    fun automatedSnapshotIsKeptWhenUploadFailsAndRetriedEvery30s() {
        Player.start()
        val server = Player.serve(client("index.html" to "x"))
        // Set after serve, so uploads go to the unreachable address and fail.
        System.setProperty("io.host", "http://127.0.0.1:1")
        Player.values["ClientDebugData"] = clientData
        Player.newCalls()
        // The automated snapshot answers its callback with {} at once, opens no dialog and leaves
        // one pending file.
        Player.post(Player.command("IOAppUITest", JSONObject("""{"method": "uploadDebugSnapshot", "comment": "auto", "callbackId": 5}""")))
        assertEquals(listOf("NativeInterfaceCallback('5', {})"), Player.newCalls().filter { it.startsWith("Native") })
        assertNull(Player.dialog)
        val pending = snapshots.listFiles()!!.single()
        assertEquals(0, Player.activity.uploadedSnapshots)
        Player.post(Player.command("ShowDebugMenu", JSONObject()))
        assertTrue(shown("1 snapshot(s) pending upload."))
        Player.dialog!!.dismiss()
        // Each 30-second tick runs a retry; this one fails and the file is kept.
        tick(30000)
        uploaded()
        assertTrue(pending.exists())
        // A thread closes the socket after five seconds.
        val stall = ServerSocket(0) // takes the upload's connection but never answers
        System.setProperty("io.host", "http://127.0.0.1:${stall.localPort}")
        Thread { Thread.sleep(5000); stall.close() }.start()
        val t = System.currentTimeMillis()
        tick(30000)
        // The tick must return in under five real seconds, before the stalled socket closes, so
        // the retry does not hold the main looper.
        assertTrue(System.currentTimeMillis() - t < 5000)
        uploaded()
        assertTrue(pending.exists())
        // Against the real server the next retry uploads, deletes the pending file and counts one
        // upload; the comment gets the automated-test prefix.
        System.setProperty("io.host", server.url)
        tick(30000)
        uploaded()
        assertFalse(pending.exists())
        assertEquals(1, Player.activity.uploadedSnapshots)
        val e = entries(File(server.uploadDir, pending.name))
        assertEquals("DEBUG: AUTOMATED TEST \n auto", String(e.getValue("comment.txt")))
    }

    @Test
    fun notificationUriReachesPageOnceLoadedAndNotificationsAreCleared() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A notification posted before launch; starting the activity must clear all of them.
        manager.notify(1, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        val before = launch(Intent(app, MainActivity::class.java).putExtra("uri", "orders-7"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        newPage(before)
        // The uri waits until the page is visible, is sent once as a background notification and
        // not again on the next visibility.
        assertTrue(Player.newCalls().none { it.startsWith("PushNotificationServiceDelegate") })
        Player.pageVisible()
        assertEquals(listOf("""PushNotificationServiceDelegate('onRemoteNotificationReceived', {"uri":"orders-7","notificationFrom":"background"})"""),
            Player.newCalls().filter { it.startsWith("PushNotificationServiceDelegate") })
        Player.pageVisible()
        assertTrue(Player.newCalls().none { it.startsWith("PushNotificationServiceDelegate") })
    }

    @Test
    fun backPopsPushedPageThenFinishesAtRoot() {
        Player.start()
        // One page: a pageContent VerticalStack under the nav container and a Label inside it with
        // id + 10.
        fun page(id: Int, text: String) = arrayOf(
            Player.command("RenderViewComponent", JSONObject("""{"id": $id, "parentId": 1, "name": "pageContent", "nativeElementIdentifier": "VerticalStack"}""")),
            Player.command("RenderViewComponent", JSONObject("""{"id": ${id + 10}, "parentId": $id, "name": "l", "nativeElementIdentifier": "Label", "text": "$text", "addAtIndex": -1}""")))
        // The nav container is id 1 and holds page 2; page 3 is then pushed on top.
        Player.post(Player.command("RenderViewComponent", JSONObject("""{"id": 1, "parentId": 0, "name": "root_pageContentNavContainer"}""")), *page(2, "first"))
        Player.post(*page(3, "second"))
        assertTrue(shown("second"))
        Player.newCalls()
        // Back pops page 3, reports onPagePop for id 3 and keeps the activity; a second back at
        // the root page finishes it.
        Player.activity.onBackPressed()
        Player.idle()
        assertTrue(shown("first"))
        assertFalse(shown("second"))
        assertTrue(Player.newCalls().contains("nativeEventTrigger(3, 'onPagePop', null)"))
        assertFalse(Player.activity.isFinishing)
        Player.activity.onBackPressed()
        Player.idle()
        assertTrue(Player.activity.isFinishing)
    }

    @Test
    fun activityAndPermissionResultsReachEveryObserver() {
        val activity = Player.start()
        val seen = mutableListOf<String>()
        // Both observers get the activity result and the permission result, in the order they were
        // added; RESULT_OK shows as -1 and PERMISSION_GRANTED as 0.
        for (n in 1..2) activity.addObserver(object : ActivityResultObserver {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                seen.add("$n result $requestCode $resultCode ${data?.action}")
            }

            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                seen.add("$n permission $requestCode ${permissions.toList()} ${grantResults.toList()}")
            }
        })
        val request = Intent("pick")
        activity.startActivityForResult(request, 7)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent("picked"))
        activity.onRequestPermissionsResult(9, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("1 result 7 -1 picked", "2 result 7 -1 picked",
            "1 permission 9 [${Manifest.permission.CAMERA}] [0]", "2 permission 9 [${Manifest.permission.CAMERA}] [0]"), seen)
    }
}
