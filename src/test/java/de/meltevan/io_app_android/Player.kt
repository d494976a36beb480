package de.meltevan.io_app_android

import android.app.Dialog
import android.hardware.Sensor
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.WebAppInterface
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.server.ClientServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Plays the client page's part, which Robolectric's WebView can't run: records every script the
 * app hands to the page and answers the values the app reads from it.
 */
@Implements(WebView::class)
class PlayedWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Player.record(this, url.removePrefix("javascript:"))
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Player.record(this, script)
        val expression = script.trim().trimEnd(';').substringAfterLast(';').trim()
        val answer = Player.values[expression] ?: "null"
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer) }
    }
}

/** Starts MainActivity as Android does, against the server stand-in, and drives it as a user and the page would. */
object Player {
    /** Page values the app reads with evaluateJavascript, as JSON text. */
    val values = mutableMapOf<String, String>()
    /** Every call into the client page, in order. */
    val calls = mutableListOf<String>()
    /** Every script handed to any other WebView (the loading page), in order. */
    val loadingScripts = mutableListOf<String>()
    var server: ClientServer? = null
    lateinit var activity: MainActivity
    private var shown = 0

    fun record(shadow: ShadowWebView, script: String) {
        val page = JSInterface.isWebViewInitialized && shadowOf(JSInterface.webView) === shadow
        if (page && !script.startsWith("file:")) synchronized(calls) { calls.add(script) }
        if (!page) synchronized(loadingScripts) { loadingScripts.add(script) }
    }

    fun reset() {
        calls.clear()
        loadingScripts.clear()
        shown = 0
        values.clear()
        values["IOVersion"] = "\"1.0.0\""
        values["MinimumRequirement"] = "{\"ANDROID_OS_VERSION\": \"5\", \"ANDROID_FW_VERSION\": \"1.0.0\"}"
        values["EnableShakeDebugConsole"] = "true"
        values["consoleMessages"] = "[]"
    }

    /** A server stand-in serving [client] on this machine, with the app's hosts pointed at it. */
    fun serve(client: File): ClientServer {
        server?.stop()
        val s = ClientServer(client, Files.createTempDirectory("uploads").toFile())
        s.start()
        System.setProperty("io.host", s.url)
        server = s
        return s
    }

    /**
     * Launches MainActivity and waits until the client page is loaded and visible: served from
     * [client] by the server stand-in, or, without one, the bundled client (the host then points
     * at a closed local port).
     */
    fun start(client: File? = null): MainActivity {
        reset()
        if (client != null) serve(client) else System.setProperty("io.host", "http://127.0.0.1:1")
        val before = if (JSInterface.isWebViewInitialized) JSInterface.webView else null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { JSInterface.isWebViewInitialized && JSInterface.webView !== before }
        pageVisible()
        return activity
    }

    fun pageVisible() {
        val web = JSInterface.webView
        shadowOf(web).webViewClient.onPageCommitVisible(web, shadowOf(web).lastLoadedUrl)
        idle()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    val bridge: WebAppInterface
        get() = shadowOf(JSInterface.webView).getJavascriptInterface("Android") as WebAppInterface

    /** Posts one batch of bridge messages as the page does. */
    fun post(batch: JSONArray) {
        bridge.jsPostMessage("IPCMessage", batch.toString())
        idle()
    }

    fun post(vararg commands: JSONObject) = post(JSONArray(commands.toList()))

    fun command(identifier: String, data: JSONObject) = JSONObject().put("identifier", identifier).put("data", data)

    /** Calls into the page not yet returned by an earlier call. */
    fun newCalls(): List<String> = synchronized(calls) { calls.drop(shown).also { shown = calls.size } }

    fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    fun views(root: View = activity.window.decorView): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    fun find(idOrText: String): View? = roots().asSequence().flatMap { views(it) }.firstOrNull {
        it.isShown && (it.id.toString() == idOrText || (it is TextView && it.text.toString() == idOrText))
    }

    val dialog: Dialog?
        get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Presses a dialog button or list item, by its text or its index in the list. */
    fun answerDialog(choice: String) {
        val d = dialog as AlertDialog
        val button = listOf(-1, -2, -3).map { d.getButton(it) }.firstOrNull { it != null && it.text.toString() == choice }
        if (button != null) button.performClick() else {
            val list = d.listView
            val index = choice.toIntOrNull() ?: (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == choice }
            list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        }
        idle()
    }

    /** A finger's tap: down and up at the view's middle. */
    fun tap(view: View) {
        fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.width / 2f, v.height / 2f, 0))
        // A touch a view does not take goes on to its parent, as on a screen (a tab's text selects the tab).
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { touch(it, MotionEvent.ACTION_DOWN) } ?: view
        touch(target, MotionEvent.ACTION_UP)
        idle()
    }

    /** Lets [ms] of the main clock pass frame by frame (a last rest under one frame too), running the scroll and drawer animations a drawn screen advances. */
    fun frames(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            val frame = minOf(16L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame))
            roots().forEach { r -> views(r).forEach { it.computeScroll() } }
            left -= frame
        }
    }

    fun shake() {
        val sensorManager = shadowOf(activity.sensorManager)
        val sensor = activity.sensorAcceleromenter ?: ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(40f, 0f, 0f)).build())
        idle()
    }

    /** Does one step of a played file: bridge messages, page values or what a user does. */
    fun play(step: JSONObject) {
        step.optJSONObject("values")?.let { v -> v.keys().forEach { values[it] = v.get(it).toString() } }
        if (step.optBoolean("visible")) pageVisible()
        step.optJSONArray("post")?.let { post(it) }
        if (step.has("press")) {
            val name = step.getString("press")
            val view = find(name)
            if (view != null) tap(view)
            else activity.findViewById<Toolbar>(R.id.toolbar).menu.let { menu ->
                val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == name || it.itemId.toString() == name }
                menu.performIdentifierAction(item.itemId, 0)
            }
            idle()
        }
        if (step.has("dialog")) answerDialog(step.getString("dialog"))
        if (step.has("type")) {
            val t = step.getJSONObject("type")
            (find(t.getString("view")) as TextView).text = t.getString("text")
            idle()
        }
        if (step.optBoolean("back")) { activity.onBackPressed(); idle() }
        if (step.optBoolean("shake")) shake()
        if (step.has("wait")) frames(step.getLong("wait"))
    }

    /** The screen: view tree, dialogs and toast, then the calls made into the page. */
    fun screen(): String {
        val out = StringBuilder()
        for (root in roots()) describe(root, 0, out)
        dialog?.let { d ->
            if (d is AlertDialog) {
                out.append("dialog: ").append(listOf(-1, -2, -3).mapNotNull { d.getButton(it)?.takeIf { b -> b.isShown }?.text }.joinToString(" | "))
                d.listView?.adapter?.let { a -> out.append(" items: ").append((0 until a.count).joinToString(" | ") { a.getItem(it).toString() }) }
                out.append('\n')
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { out.append("toast: ").append(it).append('\n') }
        for (call in newCalls()) out.append("page <- ").append(call).append('\n')
        return out.toString()
    }

    private fun describe(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility == View.GONE || view is WebView) return
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) out.append(" #").append(if (view.id ushr 24 == 0x7f && view.id != Int.MAX_VALUE) activity.resources.getResourceEntryName(view.id) else view.id.toString())
        when (view) {
            is Toolbar -> out.append(" title=\"").append(view.title ?: "").append('"')
            is TabLayout -> out.append(" tabs=").append((0 until view.tabCount).map { view.getTabAt(it)!!.text }).append(" selected=").append(view.selectedTabPosition)
            is DrawerLayout -> out.append(" drawer=").append(if (view.isDrawerOpen(android.view.Gravity.LEFT)) "open" else "closed")
            is CompoundButton -> out.append(" checked=").append(view.isChecked)
            is ProgressBar -> out.append(" value=").append(view.progress)
            is AdapterView<*> -> out.append(" items=").append(view.count)
        }
        if (view is TextView && view.text.isNotEmpty()) out.append(" \"").append(view.text).append('"')
        if (view.visibility == View.INVISIBLE) out.append(" invisible")
        out.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), depth + 1, out)
    }
}
