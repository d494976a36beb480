/*
 * Runs the app's single screen: a LinearLayout container in which IOPageFragment pages are swapped
 * between a developer page for entering the script URL and a loading page that shows download
 * progress. At startup, or when a URL is submitted, a background thread downloads the scripts,
 * falls back to bundled assets when no index.html exists, and then hands over to JSInterface. A
 * shake, when the web page allows it, opens a developer menu. From it the user can reload, open
 * the console, run a test or record a debug snapshot. Each snapshot is built in its own folder,
 * zipped, and uploaded by a pass that a handler repeats every 30 seconds. Activity and permission
 * results are forwarded to registered observers.
 */
package de.meltevan.io_app_android

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout

import de.meltevan.io_app_android.debugger.DebugActivity
import de.meltevan.io_app_android.debugger.ShakeDetector
import de.meltevan.io_app_android.interfaces.ActivityResultObservable
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.services.FileUploader
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.PersistedFileStorage
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Modifier
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Implementing ActivityResultObservable lets other objects register through addObserver and
 * receive the results that this activity gets from the system.
 */
class MainActivity : AppCompatActivity(), ActivityResultObservable {
    /**
     * Assigned in setUpActivityUI during onCreate, and its id is the target of every fragment
     * replace and of rootToolbar, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainContainer: LinearLayout
    /**
     * Assigned only when showIpConfigurationFragment builds the developer page; onLoadFromUrl
     * reads it, so that page must have been shown first.
     */
    private lateinit var ipInput: EditText
    /**
     * The web view of the most recent loading page; updateDownload reaches it through a safe call,
     * so progress reported while no loading page has been built is dropped.
     */
    private var loadingWView: WebView? = null
    /**
     * When this is anything but NoHardcode, onCreate overwrites the saved script URL with its
     * value at every start; the snapshot upload address is also built from it.
     */
    val HardcodedUrl = HardcodedHost.VentaLive
    @Volatile var isUploadSnapshotInProgress = false
    /**
     * Kept so the "Run test" item can dismiss the menu before the test starts; each showDebugMenu
     * call replaces it with the newest dialog.
     */
    var debugAlert: AlertDialog? = null

    // The setting io.host (a system property), where given, points every host below at that server.
    enum class HardcodedHost(private val host: String) {
        /**
         * Choosing this entry makes onCreate show the developer page instead of loading; onCreate
         * compares the enum constant, not its string.
         */
        NoHardcode(""),
        KiamikoLive("https://live.tenant-one.example"),
        IwisDev("https://dev.tenant-two.example"),
        IwisLive("https://live.tenant-two.example"),
        BaierApp("https://test.tenant-three.example"),
        MS("http://192.168.1.191:11040"),
        MSO("http://192.168.1.108:11040"),
        VentaTest("https://test.tenant-four.example"),
        VentaLive("https://live.tenant-four.example");

        /**
         * The property is read again on every access, and getProperty returns null when it is
         * unset, so the elvis then falls back to the constant's own host.
         */
        val value: String
            get() = System.getProperty("io.host") ?: host
    }

    /**
     * Of these entries, only MobileApp is read here, through appName.
     */
    enum class AppNames(val value: String) {
        MobileApp("MobileApp"),
        IoTDeviceSim("IoTDeviceSim"),
        BaierEOLTestApp("BaierEOLTestApp")
    }

    val appName = AppNames.MobileApp.value

    /**
     * Set once in initSensor from onCreate; onResume and onPause dereference it with !!, relying
     * on onCreate having run before them.
     */
    var sensorManager: SensorManager? = null
    /**
     * Incremented by the upload thread after each successful upload and shown in the debug menu
     * title; it starts at zero for each new activity instance.
     */
    @Volatile var uploadedSnapshots = 0

    // accelerometer and shake detection
    var sensorAcceleromenter: Sensor? = null
    var shakeDetector: ShakeDetector? = null

    // The running API level's name in VERSION_CODES, found by its value, not by its place there.
    private val sdkCodeName get() = Build.VERSION_CODES::class.java.fields.firstOrNull { Modifier.isStatic(it.modifiers) && it.getInt(null) == Build.VERSION.SDK_INT }?.name

    /**
     * Builds and shows the developer menu. Before counting, it removes the leftover snapshot
     * subdirectories, so the title counts only top-level files, which are the zips waiting for
     * upload. Each item is dispatched by its index.
     */
    fun showDebugMenu() {
        val osVersion = Build.VERSION.RELEASE

        val cloudVersion = JSInterface.CloudVersion
        var deviceDetails = JSONObject().put("os", "Android")
        deviceDetails = deviceDetails.put(
            "modelName",
            "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE} ${sdkCodeName}"
        )
        // The position in this array is the `which` value tested below, so reordering items means
        // renumbering those branches.
        val options = arrayOf<CharSequence>(
            "Change IP",
            "Force reload app",
            "Show console",
            "Send debug snapshot",
            "Run test"
        )
        val alertBuilder = AlertDialog.Builder(this)
        val title = TextView(this)
        // setPadding takes pixels, so the spacing shrinks on denser screens.
        title.setPadding(11, 11, 11, 11)
        title.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // Stays empty unless this activity instance has uploaded something, so the title only
        // mentions uploads that happened since it was created.
        var snapshotMessage: String? = ""
        if (uploadedSnapshots > 0) {
            snapshotMessage = "${uploadedSnapshots} snapshot(s) uploaded. "
        }
        val appDir = this.filesDir.path
        val snapshotFolder = File("$appDir/debug-snapshot")
        // Creating the folder first keeps list() below from returning null for a missing path.
        if (!snapshotFolder.exists()) {
            snapshotFolder.mkdir()
        }
        // A subdirectory here is a snapshot that was never zipped, because a finished snapshot's
        // folder is deleted once its zip is written. Removing them leaves only the pending files
        // in the count.
        if (snapshotFolder.isDirectory) {
            val children = snapshotFolder.list()
            for (i in children!!.indices) {
                val f = File(snapshotFolder, children[i])
                if (f.isDirectory) {
                    deleteDir(f)
                }
            }
        }
        val snapshots = snapshotFolder.list()
        // Example: with two uploads done and one zip waiting, the last line reads "2 snapshot(s)
        // uploaded. 1 snapshot(s) pending upload."; with no files waiting, the second sentence is
        // left out.
        title.text =
            "Developer options \n App framework version : 1.2.61 \n Cloud version: ${cloudVersion} \n OS version: ${osVersion} \n\n${snapshotMessage}${if (snapshots!!.size > 0) "${snapshots!!.size} snapshot(s) pending upload." else ""}"
        alertBuilder.setCustomTitle(title)
        alertBuilder.setItems(options) { dialog, which ->
            Log.d("SHAKE", "selected ... $which")
            if (which == 0) {
                showIpConfigurationFragment()
            } else if (which == 1) {
                // force reload
                if (PersistedFileStorage.get("scriptUrl") != null) {
                    showLoadingFragment()
                    downloadAndRunScript()
                }
            } else if (which == 2) {
                val debugIntent = Intent(this, DebugActivity::class.java)
                startActivity(debugIntent)
            } else if (which == 3) {
                // Called with its defaults, this takes the manual path, which asks the user for a
                // comment before zipping.
                queueSnapshotUpload()
            } else if (which == 4) {
                // run test
                debugAlert?.dismiss()
                // Handler() binds to the looper of the calling thread, the main one for item
                // clicks, so StartIOTest runs about a second after the menu is dismissed.
                Handler().postDelayed({
                   runOnUiThread {
                       JSInterface.webView.evaluateJavascript("StartIOTest()", {})
                   }
                }, 1000)
            }
        }
        val alert = alertBuilder.create()
        debugAlert = alert
        // A freshly created dialog is never showing yet, so every call displays a new menu, even
        // if an older one is still open.
        if (!alert.isShowing) {
            debugAlert?.show()
        }
    }

    /**
     * Called once from onCreate. It only builds the detector; the listener is registered in
     * onResume and removed in onPause, so shakes are detected only in the foreground.
     */
    private fun initSensor() {
        // ShakeDetector initialization
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorAcceleromenter = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shakeDetector = ShakeDetector()

        shakeDetector!!.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(count: Int) {
                // The page global EnableShakeDebugConsole comes back as its JSON text. toBoolean
                // accepts only "true" in any case, so "false", "null" or an undefined value keep
                // the menu closed.
                if (JSInterface.isWebViewInitialized) {
                    JSInterface.webView
                        .evaluateJavascript("EnableShakeDebugConsole", { result: String ->
                            if (!result.toBoolean()) {
                                Log.e(
                                    "ShakeShake",
                                    "Debug console disabled in javascript"
                                )
                                return@evaluateJavascript
                            }
                            showDebugMenu()
                            Log.d("SHAKE", "count ... $count")
                        })
                }
            }
        })
    }

    /**
     * Deletes depth first, so children go before their parent. It stops at the first child that
     * cannot be deleted and returns false, leaving the remaining entries in place. Given a plain
     * file, it simply deletes that file. A directory that cannot be listed makes the !! throw.
     */
    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children!!.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir.delete()
    }

    /**
     * Writes a flat zip: one entry per top-level file in the folder, named by the file name alone.
     * An IOException on any file is only logged, and the files after it are not added.
     */
    fun zipFolder(inputFolderPath: String?, outZipPath: String?) {
        try {
            val fos = FileOutputStream(outZipPath)
            val zos = ZipOutputStream(fos)
            val srcFile = File(inputFolderPath)
            val files = srcFile.listFiles()
            Log.d("", "Zip directory: " + srcFile.name)
            for (i in files!!.indices) {
                Log.d("", "Adding file: " + files[i].name)
                // Copies in 1024-byte chunks until read returns -1 at the end. Example: a
                // 2500-byte file takes reads of 1024, 1024 and 452 bytes.
                val buffer = ByteArray(1024)
                val fis = FileInputStream(files[i])
                zos.putNextEntry(ZipEntry(files[i].name))
                var length = fis.read(buffer)
                while (length > 0) {
                    zos.write(buffer, 0, length)
                    length = fis.read(buffer)
                }
                zos.closeEntry()
                fis.close()
            }
            zos.close()
        } catch (ioe: IOException) {
            Log.e("", ioe.message)
        }
    }

    /**
     * Uploads every regular file in the snapshot folder on a worker thread and skips directories,
     * which are snapshots still being built. A file is deleted only after its upload succeeds. A
     * failed file stays for the next 30-second pass started from onCreate.
     */
    fun uploadPendingSnapshots() {
        if (isUploadSnapshotInProgress) {
            return
        }
        isUploadSnapshotInProgress = true
        val appDir = this.filesDir.path
        val snapshotFolder = File("$appDir/debug-snapshot")
        // Each early exit must clear the flag, or the guard above would block every later pass.
        if (!snapshotFolder.exists()) {
            isUploadSnapshotInProgress = false
            return
        }
        // The address comes from the hard-coded host or the io.host property, not from the saved
        // script URL.
        val url = "${HardcodedUrl.value}/Do/UploadDebugSnapshot"
        // The list is taken once, before the thread starts, so zips written during a pass wait for
        // the next one.
        val children = snapshotFolder.list()!!
        // The uploads run off the UI thread, so a slow or unreachable server does not freeze it.
        Thread {
            for (i in children.indices) {
                val f = File(snapshotFolder, children[i])
                if (!f.isDirectory) {
                    Log.d("SNAPSHOT", "SHOULD UPLOAD " + f.path)
                    try {
                        FileUploader.multipartRequest(
                            url,
                            HashMap(),
                            f.path,
                            "application/tar+gzip"
                        )
                        // Reached only when multipartRequest returns without an IOException, so
                        // only uploads that went through are counted and removed.
                        uploadedSnapshots++
                        f.delete()
                    } catch (e: IOException) {
                        Log.e("SNAPSHOT", "UPLOAD FAILED " + f.path)
                    }
                }
            }
            // Cleared only after every listed file has been tried, which is what lets the next
            // scheduled pass start.
            isUploadSnapshotInProgress = false
        }.start()
    }

    /**
     * Records a snapshot into a folder named by the current time: a screenshot and version files
     * are written right away, and client data is requested from the web view. The asynchronous
     * callback writes the rest and either zips and queues it at once (automated) or first asks the
     * user for a comment.
     */
    fun queueSnapshotUpload(automatedSnapshot: Boolean = false, presetComment: String = "") {
        Log.d("MainActivity", "queue snapshot upload");
        val appDir = this.filesDir.path
        val snapshotFolder = File("$appDir/debug-snapshot")
        if (!snapshotFolder.exists()) {
            snapshotFolder.mkdir()
        }
        // The same cleanup as the debug menu: folders of snapshots that never reached the zip step
        // are removed before a new one is started.
        if (snapshotFolder.isDirectory) {
            val children = snapshotFolder.list()
            for (i in children!!.indices) {
                val f = File(snapshotFolder, children[i])
                if (f.isDirectory) {
                    deleteDir(f)
                }
            }
        }
        // Used both as the folder name, and so as the zip name, and inside recorded.txt. Two calls
        // within the same millisecond would write into one folder.
        val timestamp = System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE
        val cloudVersion = JSInterface.CloudVersion

        var deviceDetails = JSONObject().put("os", "Android")
        deviceDetails = deviceDetails.put(
            "modelName",
            "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE} ${sdkCodeName}"
        )

        Log.d(
            "SNAPSHOT",
            "Current time stamp $timestamp"
        )
        try {
            // create folder
            val thisSnapshotDir = File(snapshotFolder.path + "/$timestamp")
            if (!thisSnapshotDir.exists()) {
                thisSnapshotDir.mkdir()
            }
            val imagePath = thisSnapshotDir.path + "/snapshot.jpg"
            val rootView = window.decorView.rootView
            rootView.isDrawingCacheEnabled = true
            // Without the drawing cache the view will have a dimension of 0,0
            // and the bitmap will be null
            val pb = Bitmap.createBitmap(rootView.drawingCache)
            // The cache is switched off right after the capture.
            rootView.isDrawingCacheEnabled = false
            val file = File(imagePath)
            val outputStream = FileOutputStream(file)
            // Quality 100 is the highest JPEG quality that compress accepts.
            pb?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            FileOutputStream(File(thisSnapshotDir.path + "/osVersion.txt")).use {
                it.write(osVersion.toByteArray())
            }
            FileOutputStream(File(thisSnapshotDir.path + "/appFwVersion.txt")).use {
                // The same version string as in the debug menu title, so the two have to be
                // changed together.
                it.write("1.2.61".toByteArray())
            }
            FileOutputStream(File(thisSnapshotDir.path + "/cloudVersion.txt")).use {
                it.write(cloudVersion.toByteArray())
            }
            FileOutputStream(File(thisSnapshotDir.path + "/deviceDetails.txt")).use {
                it.write(deviceDetails.toString().toByteArray())
            }
            FileOutputStream(File(thisSnapshotDir.path + "/recorded.txt")).use {
                it.write(timestamp.toString().toByteArray())
            }
            // evaluateJavascript delivers this callback on the main thread, which is why it can
            // create and show dialogs directly.
            val callback = object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) {
                    // s is the JSON form of the ClientDebugData object produced by the script
                    // below, or the text null when the script throws. opt gives null for a missing
                    // key, as does no object, and Kotlin's toString on null writes the text "null"
                    // into the file.
                    val clientDebugData = JSONTokener(s).nextValue() as? JSONObject
                    val clientData = clientDebugData?.opt("clientData")
                    val clientLogs = clientDebugData?.opt("clientLogs")
                    // When the key is missing, the text "null" is written, matching what
                    // clientData and clientLogs produce in the same case.
                    var userId = clientDebugData?.opt("userId") ?: "null"
                    Log.d("DebugSnapshot", "userId --- " + userId)
                    FileOutputStream(File(thisSnapshotDir.path + "/clientData.txt")).use {
                        it.write(clientData.toString().toByteArray())
                    }
                    FileOutputStream(File(thisSnapshotDir.path + "/clientLogs.txt")).use {
                        it.write(clientLogs.toString().toByteArray())
                    }
                    FileOutputStream(File(thisSnapshotDir.path + "/userId.txt")).use {
                        it.write(userId.toString().toByteArray())
                    }
                    // The steps run in this order so that comment.txt exists before zipping, the
                    // zip exists before the folder is deleted, and the upload pass finds the
                    // finished zip.
                    val startUploadNow: (String) -> Unit = { input ->
                        FileOutputStream(File(thisSnapshotDir.path + "/comment.txt")).use {
                            it.write(input.toByteArray())
                        }
                        this@MainActivity.zipFolder(
                            thisSnapshotDir.path,
                            thisSnapshotDir.path + ".zip"
                        )
                        this@MainActivity.deleteDir(thisSnapshotDir)
                        this@MainActivity.uploadPendingSnapshots()
                    }

                    // Automated snapshots skip the dialog, and their comment is marked with a
                    // fixed prefix ahead of the preset text.
                    if (automatedSnapshot) {
                        startUploadNow("DEBUG: AUTOMATED TEST \n ${presetComment}")
                    } else {
                        val input = EditText(this@MainActivity)
                        input.setRawInputType(InputType.TYPE_CLASS_TEXT)
                        // The positive button gets a null listener here and a real one in onShow.
                        // A listener set directly on the button bypasses the dialog's automatic
                        // dismissal, so an empty comment keeps it open. setCancelable(false)
                        // leaves Submit as the only way out.
                        val dialog =
                            AlertDialog.Builder(this@MainActivity)
                                .setView(input).setTitle("Add comment/ error details")
                                .setPositiveButton("Submit", null)
                                .setCancelable(false).create()

                        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                            override fun onShow(di: DialogInterface) {
                                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                button.setOnClickListener {
                                    // An empty comment only shows an error on top, and the comment
                                    // dialog stays open for another try.
                                    if (input.text == null || input.text.length == 0) {
                                        AlertDialog.Builder(this@MainActivity)
                                            .setTitle("Error")
                                            .setMessage("Comments cannot be empty. Please add a brief description of error.")
                                            .setPositiveButton("Ok", null).show()
                                    } else {
                                        dialog.dismiss()
                                        val pb = ProgressBar(this@MainActivity)
                                        pb.setLayoutParams(
                                            ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
                                        )
                                        val alertBuilder =
                                            AlertDialog.Builder(this@MainActivity)
                                        alertBuilder.setTitle("Creating and uploading snapshot")
                                        alertBuilder.setCancelable(false)
                                        alertBuilder.setView(pb)
                                        // This non-cancelable dialog holds a ProgressBar.
                                        val progressDialog = alertBuilder.show()

                                        // This zips on the UI thread and starts the upload in
                                        // the background. The progress dialog is dismissed only
                                        // after the call returns.
                                        startUploadNow(input.text.toString())

                                        // process upload, display success, exit immediately
                                        AlertDialog.Builder(this@MainActivity)
                                            .setTitle("Success")
                                            .setMessage("Debug snapshot upload in progress in background.")
                                            .setPositiveButton(
                                                "Ok",
                                                null
                                            ).show()
                                        progressDialog.dismiss()
                                        Log.d(
                                            "SNAPSHOT",
                                            "input --- " + thisSnapshotDir.path
                                        )
                                    }
                                }
                            }
                        })
                        dialog.show()
                    }

                }
            }
            // evaluateJavascript exists from KitKat on. Below it, no callback runs, so the folder
            // is never zipped and is removed by a later cleanup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The script reads page globals (get, consoleMessages) and the IOClientStore entry
                // of localStorage, and ends with ClientDebugData so that object becomes the
                // callback's value.
                JSInterface.webView.evaluateJavascript(
                    "var ClientDebugData = {userId: get('XRContext').readContextData('@User.id'), clientLogs: consoleMessages, clientData: localStorage.getItem('IOClientStore')}; ClientDebugData",
                    callback
                )
            }
        } catch (t: Throwable) {
            // Any failure while writing the snapshot is only printed, and the partly written
            // folder is left for a later cleanup.
            t.printStackTrace()
        }
    }

    /**
     * Returns the label from its string resource when labelRes is set, and otherwise the plain
     * label stored in the application info. showLoadingFragment uses it to choose images and the
     * color.
     */
    fun getCurrentAppName(): String {
        val applicationInfo = this.getApplicationInfo()
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else this.getString(
            stringId
        )
    }

    private fun setUpActivityUI() {
        mainContainer = LinearLayout(this)
        // A fixed id, Int.MAX_VALUE here, lets fragment transactions and rootToolbar find this
        // container.
        mainContainer.id = Int.MAX_VALUE
        setContentView(mainContainer)
    }

    // The toolbar of the root page now in mainContainer. A root being replaced fades out with its
    // own toolbar still attached, so the lookup is not activity-wide.
    fun rootToolbar(): Toolbar? = supportFragmentManager.findFragmentById(mainContainer.id)?.view?.findViewById(R.id.toolbar)

    val totalSteps = 5

    /**
     * Clears the back stack, puts an empty IOPageFragment in the container and fills it with a
     * form for the script URL. Submitting saves the URL, starts the download and switches to the
     * loading page.
     */
    fun showIpConfigurationFragment() {
        // A null name together with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
        supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        val fragmentProperties = JSONObject()
        // Reflection needs a public no-argument constructor on IOPageFragment.
        val fragment: IOPageFragment =
            IOPageFragment::class.java.newInstance()
        val bundle = Bundle(1)
        // The fragment gets an empty JSON object, "{}", as its view properties.
        bundle.putString("fragmentViewProperties", fragmentProperties.toString())
        fragment.setArguments(bundle)
        supportFragmentManager.beginTransaction()
            .replace(mainContainer.id, fragment).commit()

        // SETUP URL INPUT

        // Create the EditText
        ipInput = EditText(this)
        // The hint also serves as the fallback URL: onLoadFromUrl uses it when the field is left
        // empty.
        ipInput.setHint(HardcodedHost.MSO.value)
        val title = TextView(this)
        title.text = "Developer page"
        title.textAlignment = View.TEXT_ALIGNMENT_CENTER
        val scriptUrlSaved = PersistedFileStorage.get("scriptUrl")
        if (scriptUrlSaved != null) {
            ipInput.setText(scriptUrlSaved)
        }
        val button = Button(this)
        button.setText("Submit")
        button.setOnClickListener(View.OnClickListener {
            // The download thread starts first, and the loading page is built right after on the
            // main thread.
            onLoadFromUrl();
            showLoadingFragment()
        })
        val container = FlexboxLayout(this)
        container.setFlexDirection(FlexDirection.COLUMN)
        container.addView(title)
        container.addView(ipInput)
        container.addView(button)
        val note = TextView(this)
        note.text =
            "Note: This page is work in progress (not Stable). If the app crashes in this page, please restart the app. "
        note.textAlignment = View.TEXT_ALIGNMENT_CENTER
        container.addView(note)
        fragment.setContainerView(container)
    }

    /**
     * Replaces the container with a page holding a full-size WebView that shows the bundled
     * loading screen. It is stored in loadingWView so that updateDownload can drive its progress.
     */
    fun showLoadingFragment() {
        val fragmentProperties = JSONObject()
        val fragment: IOPageFragment =
            IOPageFragment::class.java.newInstance()
        val bundle = Bundle(1)
        bundle.putString("fragmentViewProperties", fragmentProperties.toString())
        fragment.setArguments(bundle)
        supportFragmentManager.beginTransaction()
            .replace(mainContainer.id, fragment).commit()

        // SETUP LOADING WEBVIEW
        val wView = WebView(this)
        loadingWView = wView
        wView.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        wView.settings.javaScriptEnabled = true
        wView.settings.domStorageEnabled = true
        wView.loadUrl("file:///android_asset/loadingScreen.html")

        wView.setVerticalScrollBarEnabled(false);
        wView.setHorizontalScrollBarEnabled(false);
        // Example: the label "My App" becomes "myapp", which gives a logo path ending in
        // drawable/myapplogo.png and a background ending in drawable/myappbg.png.
        val currentAppName = getCurrentAppName().toLowerCase().replace("\\s".toRegex(), "")
        // Only this exact normalized name gets the first color; every other label gets the second.
        val defaultColor = if (currentAppName == "iwis") "#d40021" else "#02549E"
        // Four steps, each expected to take 1000 ms. updateDownload's final call marks index 3,
        // the fourth, as complete.
        var js =
            "setStepList([" +
                "{msExpected: 1000}," +
                "{msExpected: 1000}," +
                "{msExpected: 1000}," +
                "{msExpected: 1000}" +
            "])"
        val logoPath =
            "file:///android_res/drawable/" + currentAppName + "logo.png"
        val bgPath =
            "file:///android_res/drawable/" + currentAppName + "bg.png"
        Log.d("JSCommand", "logoPath " + logoPath + " --- " + bgPath)
        js = "setLogoImage('" + logoPath + "');" + js
        js = "setBackgroundImage('" + bgPath + "');" + js
        // Each prefix goes in front, so the finished script runs setColor, setBackgroundImage,
        // setLogoImage and setStepList in that order.
        js = "setColor('--primary-ci', '" + defaultColor + "');" + js

        Log.d("LoadingScreen", "js ==== " + js)
        wView.setOnTouchListener(
            View.OnTouchListener { v, event ->
                event.action == MotionEvent.ACTION_MOVE //disable scrolling in webview
            }
        )

        wView.webViewClient = object : WebViewClient() {
            // The script is sent once the page content is visible, so the functions defined by
            // loadingScreen.html exist when it runs.
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                Log.d("JSCommand", "js command " + currentAppName + " --- " + js)
                loadingWView!!.evaluateJavascript(js, {})
            }
        }
        fragment.setContainerView(wView)
    }

    /**
     * Called from the download thread, so the WebView call is posted to the main thread. Example:
     * stepIndex 2 and stepProgress 0.5 send "setProgress(2,0.5)".
     */
    fun updateDownload(text: String, stepIndex: Int, stepProgress: Double) {
        runOnUiThread(Runnable {
            loadingWView?.evaluateJavascript(
                "setProgress(" + stepIndex + "," + stepProgress + ")",
                {})
        })
    }

    /**
     * Callers run on the download thread, so the dialog is posted to the main thread. "Ok" retries
     * with the saved URL, and "Change Url" returns to the developer page.
     */
    fun showTryAgainAlert(message: String) {
        runOnUiThread(Runnable {
            AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(
                    "Ok",
                    { dialog, which -> downloadAndRunScript() })

                .setNegativeButton(
                    "Change Url",
                    { dialog, which -> showIpConfigurationFragment() })

                .show()
        })
    }

    override fun onBackPressed() {
        // This assumes the first fragment is an IOPageFragment. The page gets the back press
        // first, and returning false means it did nothing with it.
        val primaryContainer = supportFragmentManager.fragments.get(0) as IOPageFragment
        if (!primaryContainer.onBackPressed()) {
            // nothing happened, call default back handler
            super.onBackPressed()
        }
    }

    /**
     * An empty field falls back to the hint, which is MSO's value or the io.host property. The URL
     * is saved before the download because downloadAndRunScript reads it from storage.
     */
    private fun onLoadFromUrl() {
        var editedUrl = ipInput.getText().toString()
        if (editedUrl.length == 0) {
            editedUrl = ipInput.hint.toString()
        }
        PersistedFileStorage.set("scriptUrl", editedUrl)
        downloadAndRunScript()
    }

    /**
     * Without a saved URL this shows the developer page. Otherwise a thread downloads the scripts
     * and reports progress to the loading page. It then copies the bundled index.html and
     * ClientArchive.zip when no index.html exists. The result depends only on whether index.html
     * exists afterwards.
     */
    fun downloadAndRunScript() {
        val url = PersistedFileStorage.get("scriptUrl")
        if (url == null) {
            showIpConfigurationFragment()
            return
        }
        Log.d("ScriptLoader", "-- Downloading scripts from1 " + url)
        val t: Thread = object : Thread() {
            override fun run() {
                try {
                    // A failed download is only logged, and the flow continues so that earlier or
                    // bundled files can still start the app.
                    ScriptLoader.downloadScripts(url) { text, stepIndex, stepProgress ->
                        updateDownload(
                            text,
                            stepIndex,
                            stepProgress
                        )
                    }
                } catch (e: Exception) {
                    Log.d("ScriptLoader", "exception downloading " + e)
                }
                val indexHtmlPath = ScriptLoader.getOrCreateIOScriptDirectory() + "/index.html"
                val indexHtmlFile = File(indexHtmlPath)
                Log.d(
                    "ScriptLoader",
                    "Does file exist? " + indexHtmlPath + " " + indexHtmlFile.exists()
                )
                // copy original files
                try {
                    Log.d(
                        "ScriptLoader",
                        "Does file exist? " + indexHtmlPath + " " + indexHtmlFile.exists()
                    )
                    // The bundled copy is used only when no index.html exists yet, so earlier
                    // downloaded files are never overwritten here.
                    if (!indexHtmlFile.exists()) {
                        Log.d("ScriptLoader", "File does not exist. Copying pre built file")
                        try {
                            val assetIndexHtml = this@MainActivity.assets.open("index.html")
                            val size = assetIndexHtml.available()
                            val buffer = ByteArray(size)
                            assetIndexHtml.read(buffer)
                            assetIndexHtml.close()
                            val fos = FileOutputStream(indexHtmlFile)
                            fos.write(buffer)
                            fos.close()
                        } catch (e: Exception) {
                            Log.d("ScriptLoader", "failed to copy " + e)
                        }

                        try {
                            val assetClientZip = this@MainActivity.assets.open("ClientArchive.zip")
                            val size = assetClientZip.available()
                            val buffer = ByteArray(size)
                            assetClientZip.read(buffer)
                            assetClientZip.close()
                            val zippedFilePath =
                                ScriptLoader.getOrCreateIOScriptDirectory() + "/ClientArchive.zip"
                            val zippedFile = File(zippedFilePath)
                            val fos = FileOutputStream(zippedFile)
                            fos.write(buffer)
                            fos.close()
                            // The archive is unpacked into the script directory, and its temporary
                            // copy is deleted afterwards.
                            ScriptLoader.unzip(
                                zippedFilePath,
                                ScriptLoader.getOrCreateIOScriptDirectory()
                            )
                            File(zippedFilePath).delete()
                        } catch (e: Exception) {
                            Log.d("ScriptLoader", "failed to prepare zip " + e)
                        }
                    }
                } catch (e: Exception) {
                }
                // Success is judged by index.html alone, whether it came from this download, an
                // earlier one or the bundled assets.
                if (File(indexHtmlPath).exists()) {
                    PersistedFileStorage.set("scriptUrl", url)
                    runOnUiThread(Runnable {
                        // "Step 4" with index 3 at progress 1.0 marks the last of the four steps
                        // set in setStepList as complete.
                        updateDownload(
                            "Step 4 / " + ScriptLoader.totalSteps + ". Loading app.",
                            3, 1.0
                        );
                        // Runs on the main thread, after the URL has been saved again.
                        JSInterface.configureGlobalHiddenWKWebView()
                    })
                } else {
                    showTryAgainAlert("Please check your internet connection and try again.")
                }
            }
        }
        t.start()
    }

    // ------------------------- permissions and access handling
    // observers notified of activity and permission results
    private val activityObserverList: MutableList<ActivityResultObserver> =
        ArrayList<ActivityResultObserver>()

    // Implement the methods defined by our Observable interface
    override fun addObserver(activityResultObserver: ActivityResultObserver) {
        // Duplicates are not checked, so an observer added twice is notified twice, and
        // removeObserver removes one occurrence per call.
        activityObserverList.add(activityResultObserver)
    }

    override fun removeObserver(activityResultObserver: ActivityResultObserver) {
        activityObserverList.remove(activityResultObserver)
    }

    /**
     * The base class handles the result first; then each observer is called in the order it was
     * added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("MainActivity", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        for (o in activityObserverList) {
            o.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.d("MainActivity", "onRequestPermissionsResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every observer receives every permission result and must check the request code itself.
        for (o in activityObserverList) {
            o.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    /**
     * The storage, script loader and JS interface are set up before anything reads them. A
     * notification uri is passed on before the UI exists. Then the first page is chosen, the
     * status bar is styled, the shake sensor is prepared and the upload cycle is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PersistedFileStorage.init(this)
        ScriptLoader.init(this)
        JSInterface.init(this)
        // when open from notification, set uri

        val extras = intent.extras
        if (extras != null) {
            // A uri extra means the app was opened from a notification. ioWebviewLoaded is reset
            // before it is passed on as a background notification.
            val uri = extras["uri"]
            if (uri != null) {
                JSInterface.ioWebviewLoaded = false
                JSInterface.didReceiveRemoteNotification(
                    JSONObject().put("uri", uri).put("notificationFrom", "background")
                )
            }
        }

        SvgToImage.init(this)

        // permitAll lifts every thread-policy check on the main thread, including Android's
        // default network-on-main-thread check. The snapshot upload passes scheduled at the end of
        // onCreate, and the one started from the comment dialog, start on this thread but upload
        // on a thread of their own.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            val policy =
                StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
        setUpActivityUI()
        // With a hard-coded host, the saved URL is overwritten and loading starts at once. Only
        // NoHardcode shows the developer page.
        if (HardcodedUrl != HardcodedHost.NoHardcode) {
            PersistedFileStorage.set("scriptUrl", HardcodedUrl.value)
            showLoadingFragment()
            downloadAndRunScript()
        } else {
            showIpConfigurationFragment()
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView = window.decorView
                // Light status bar icons, together with the primary dark color, from Lollipop on;
                // a failure is only printed.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        initSensor()

        // SNAPSHOT LOGIC

        val h = Handler()
        // Define the code block to be executed
        val r: Runnable = object : Runnable {
            override fun run() {
                try {
                    uploadPendingSnapshots()
                } catch (t: Exception) {
                    Log.e("SNAPSHOT", "error uploading pending snapshots")
                } finally {
                    // Reposting in finally keeps the 30-second cycle going even when an upload
                    // pass throws. The cycle also runs while the activity is paused, and ends once
                    // it is destroyed.
                    if (!isDestroyed) h.postDelayed(this, 30000)
                }
            }
        }
        // start the initial runnable task by posting through the handler
        h.post(r)
    }

    /**
     * Clears all of this app's notifications whenever the screen comes to the foreground, and
     * starts shake detection at the UI sensor rate.
     */
    override fun onResume() {
        super.onResume()
        val nManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nManager.cancelAll()
        sensorManager!!.registerListener(
            shakeDetector, sensorAcceleromenter,
            SensorManager.SENSOR_DELAY_UI
        )
    }

    override fun onPause() {
        // Unregistering here pairs with the registration in onResume, so the accelerometer is not
        // listened to while the activity is paused.
        sensorManager!!.unregisterListener(shakeDetector)
        super.onPause()
    }
}
