/*
 * Keeps one hidden, script-driven WebView that loads the bundled index.html and bridges native
 * code and its JavaScript. init must supply the context before configureGlobalHiddenWKWebView
 * builds the view. When the page commits, it reads IOVersion and MinimumRequirement from the
 * script, checks them against the device and this framework, and injects the device id. It then
 * marks the view loaded and flushes any queued notification. Later calls are posted to the UI
 * thread through the context cast to MainActivity, and most of them skip or answer empty while the
 * WebView is unset.
 */
package de.meltevan.io_app_android.services

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import de.meltevan.io_app_android.MainActivity
import kotlin.system.exitProcess
import org.json.JSONObject

object JSInterface {
  /**
   * Exposed to the page as AppFwVersion and compared against the required ANDROID_FW_VERSION.
   */
  private const val appFwVersion = "1.2.61"

  @SuppressLint("StaticFieldLeak")
  private var context: Context? = null
  /**
   * Set only after the first page commit, so incoming notifications are queued until then.
   */
  var ioWebviewLoaded: Boolean = false
  lateinit var webView: WebView
  /**
   * Pending notification slot holding one entry: a second arrival before loading replaces the
   * first.
   */
  var remoteNotification: JSONObject? = null
  /**
   * Holds the raw JSON text returned by evaluateJavascript, so a string result keeps its
   * surrounding quotes.
   */
  var CloudVersion: String = ""

  val isWebViewInitialized: Boolean
    get() = ::webView.isInitialized

  fun init(_context: Context) {
    context = _context
  }

  // Returns true when v1 is lower than v2; versions with a different number of parts are never compared
  internal fun versionCompare(v1: String, v2: String): Boolean {
    val vals1 = v1.split('.')
    val vals2 = v2.split('.')

    if (vals1.size != vals2.size) {
      return false
    } else {
      // each array have the same length
      for (i in vals1.indices) {
        // Parts are compared as integers, so 1.2.9 is lower than 1.2.61; a part such as "61-beta"
        // throws NumberFormatException.
        val d1 = Integer.parseInt(vals1[i].trim())
        val d2 = Integer.parseInt(vals2[i].trim())
        // The first differing part decides: "1.2.61" against "1.3.0" gives 2 < 3 at index 1 and
        // returns true, while equal versions reach the final false.
        if (d1 < d2) {
          Log.d("MinimumRequirement", "Version mismatch, return true immediately $d1 < $d2, $v1, $v2")
          return true
        } else if (d1 > d2) {
          Log.d("MinimumRequirement", "Version match, break the loop.$d1 < $d2, $v1, $v2")
          return false
        }
      }
    }
    return false
  }

  fun configureGlobalHiddenWKWebView() {
    Log.d("MainActivity", "-- Loading webview scripts from ${ScriptLoader.getOrCreateIOScriptDirectory()}")
    // Create a hidden and an global var webView
    Log.d("PushNotificationS", "~~~~~~~~~~configureGlobalHiddenWKWebView")
    // Uses the context from init, which must run first because later lines dereference it with !!.
    webView = WebView(context)
    webView.visibility = View.GONE
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = object : WebViewClient() {
      override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        val android_id = Settings.Secure.getString(context?.getContentResolver(), Settings.Secure.ANDROID_ID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          webView.evaluateJavascript("var AppFwVersion = '$appFwVersion'; IOVersion", ValueCallback { result -> CloudVersion = result })

          webView.evaluateJavascript("MinimumRequirement") { value ->
            var exit=false;
            // evaluateJavascript reports an undefined or null result as the text "null", which is
            // why that string counts as missing.
            if (value == null || value.isEmpty() || value == "null") {
              Log.e("MinimumRequirement", "MinimumRequirement not defined")
              exit = true
            }
            // An empty object makes both optString values empty, so the branches below also set
            // exit.
            val jsonObject = if (exit) JSONObject() else JSONObject(value)
            val ANDROID_OS_VERSION = jsonObject.optString("ANDROID_OS_VERSION")
            val ANDROID_FW_VERSION = jsonObject.optString("ANDROID_FW_VERSION")
            val os_version = Build.VERSION.RELEASE
            if ( !ANDROID_OS_VERSION.isNullOrEmpty() ) {
              if ( !ANDROID_FW_VERSION.isNullOrEmpty() ) {
              // Exits if either version is below its requirement; an OS release "14" against
              // required "10.0" has different part counts and therefore passes.
              if (versionCompare(appFwVersion, ANDROID_FW_VERSION) || versionCompare(os_version, ANDROID_OS_VERSION)) {
                exit = true
              }
              }else {
                Log.e("MinimumRequirement", "MinimumRequirement (ANDROID_OS_VERSION or ANDROID_FW_VERSION) not defined")
                exit = true
              }
            } else {
              Log.e("MinimumRequirement", "MinimumRequirement (ANDROID_OS_VERSION or ANDROID_FW_VERSION) not defined")
              exit = true
            }
            if (exit) {
              // The dialog cannot be cancelled, so pressing Ok and ending the process is the only
              // way out.
              AlertDialog.Builder(context!!)
                .setTitle("Error")
                .setMessage(
                  "Version requirement not fulfilled. " +
                    "\nOS: Required - $ANDROID_OS_VERSION, Current - $os_version " +
                    "\nApp framework: Required - $ANDROID_FW_VERSION. Current - $appFwVersion " +
                    "\nPlease download the latest version."
                )
                .setPositiveButton("Ok") { _, _ -> exitProcess(0) }
                .setCancelable(false)
                .show()
            } else {
              Log.d(
                "MinimumRequirement",
                "Version requirement fulfilled. " +
                  "\nOS: Required - $ANDROID_OS_VERSION, Current - $os_version " +
                  "\nApp framework: Required - $ANDROID_FW_VERSION. " +
                  "Current - $appFwVersion"
              )
            }
          }
          // Publishes the Android ID to the page as window.DeviceId.
          webView.evaluateJavascript("window.DeviceId = '$android_id'") { }
        }
        // Set even below KITKAT, where none of the checks above ran, then any notification queued
        // during loading is delivered.
        ioWebviewLoaded = true
        notifyJSWithRemoteNotification()
      }
    }
    // Makes WebAppInterface callable from the page's scripts under the name Android.
    webView.addJavascriptInterface(WebAppInterface(context!!), "Android")
    val baseLocation = "${ScriptLoader.getOrCreateIOScriptDirectory()}/index.html"
    Log.d("MainActivity", "loading url ---> $baseLocation")
    webView.loadUrl("file://$baseLocation")
  }

  fun didReceiveRemoteNotification(params: JSONObject) {
    remoteNotification = params
    // Both conditions are needed: before loading finishes, the notification stays queued for
    // onPageCommitVisible to send.
    if (ioWebviewLoaded && isWebViewInitialized) {
      notifyJSWithRemoteNotification()
    }
  }

  internal fun notifyJSWithRemoteNotification() {
    if (remoteNotification != null) {
      Log.d("PushNotificationService", "triggering push notifiation $remoteNotification")
      callJSDelegate(PNJSDelegate, "onRemoteNotificationReceived", remoteNotification!!)
      // Cleared after dispatch so the same notification is not sent twice.
      remoteNotification = null
    }
  }

  /**
   * Calls the page's NativeInterfaceCallback with the id and with param inserted as a JSON literal
   * through its string form; the call runs on the UI thread.
   */
  fun callJSCallback(callbackId: String, param: JSONObject) {
    (context as MainActivity).runOnUiThread {
      webView.loadUrl("javascript:NativeInterfaceCallback('$callbackId', $param)")
    }
  }

  fun callJSDelegate(jsDelegate: String, callbackId: String, param: JSONObject) {
    if (!isWebViewInitialized) return
    (context as MainActivity).runOnUiThread {
      // jsDelegate names a global JavaScript function, called with the id and param as its
      // arguments.
      webView.loadUrl("javascript:$jsDelegate('$callbackId', $param)")
    }
  }

  fun getConsoleMessages(callback: (String) -> Unit) {
    // Answers at once with an empty string instead of waiting for the view.
    if (!isWebViewInitialized) {
      callback.invoke("")
      return
    }
    (context as MainActivity).runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        webView.evaluateJavascript("consoleMessages", object : ValueCallback<String> {
          override fun onReceiveValue(value: String) {
            callback.invoke(value)
          }
        })
      }
    }
  }

  fun clearConsoleMessages(callback: (String) -> Unit) {
    if (!isWebViewInitialized) {
      callback.invoke("")
      return
    }
    (context as MainActivity).runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Resets the page's buffer, and the callback receives the evaluated result.
        webView.evaluateJavascript("consoleMessages = []", object : ValueCallback<String> {
          override fun onReceiveValue(value: String) {
            callback.invoke(value)
          }
        })
      }
    }
  }

  fun addConsoleMessages(type: String, tag: String, message: String) {
    if (!isWebViewInitialized) return
    (context as MainActivity).runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // tag and message are passed as escaped JS string literals
        val quotedTag = JSONObject.quote(tag)
        val quotedMessage = JSONObject.quote(message)
        var consoleLog = "console.log($quotedTag, $quotedMessage)"
        // Type "e" maps to console.error and "w" to console.warn; any other type stays
        // console.log.
        if (type == "e") consoleLog = "console.error($quotedTag, $quotedMessage)"
        else if (type == "w") consoleLog = "console.warn($quotedTag, $quotedMessage)"
        webView.evaluateJavascript(consoleLog) { }
      }
    }
  }
}
