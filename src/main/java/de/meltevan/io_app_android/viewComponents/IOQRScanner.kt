/*
 * Shows a live camera preview inside a card and passes each newly read QR code's text to the web
 * view's JavaScript. On creation it starts scanning if camera permission is already held.
 * Otherwise it asks for permission and starts once the activity forwards a granted result, which
 * reaches it only while it is attached and registered as an observer. Scanning adds a SurfaceView
 * sized to the camera preview's aspect ratio, and the surface callbacks start and stop the camera.
 */
package de.meltevan.io_app_android.viewComponents

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.card.MaterialCardView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.ActivityResultObservable
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.Permissions

import java.io.IOException

import org.json.JSONObject

@SuppressLint("ViewConstructor")
class IOQRScanner(context: Context, jsonViewProperties: JSONObject)
    : MaterialCardView(context),
    IOViewComponent,
    ActivityResultObserver
{
    val TAG = "IOQRScanner"

    private var pvtJsonViewProperties: JSONObject = JSONObject()
    // Remembers the last text sent to JavaScript, so a code that stays in view is reported once
    // rather than on every detection frame.
    var lastScannedQr: String = ""

    override var jsonViewProperties: JSONObject
        get() {
            return pvtJsonViewProperties
        }
        set(value) {
            pvtJsonViewProperties = value
        }

    init {
        this.jsonViewProperties = jsonViewProperties
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            // The request code must match the case in onRequestPermissionsResult. The result arrives
            // only while the view is attached and registered as an observer.
            ActivityCompat.requestPermissions(
                context as MainActivity,
                arrayOf(Manifest.permission.CAMERA),
                Permissions.REQUEST_CAMERA
            )
        } else {
            startScanning()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            Permissions.REQUEST_CAMERA -> {
                // Any granted entry starts scanning, and an empty result array starts nothing.
                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        startScanning()
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as ActivityResultObservable).addObserver(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (context as ActivityResultObservable).removeObserver(this)
    }

    // QR SCANNING
    private fun startScanning() {
        // Each call adds a new preview surface to the card.
        val cameraView = SurfaceView(context)
        addView(cameraView)

        val barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        val builder = CameraSource.Builder(context, barcodeDetector)
            .setAutoFocusEnabled(true)

        val cameraSource = builder.build()

        // Inside the constructor the card has not been laid out, so width is 0 and this sizing
        // pass is skipped; surfaceChanged sizes the view instead.
        if(width > 0) {
            try {
                cameraSource.start(cameraView.holder)
                // Height follows the preview ratio, for example a 1280x720 preview on a
                // 540-pixel-wide card gives 1.78 and a height of 960. With a card 800 high, the
                // offset is (800 - 960) / 2 = -80, which centres the overflow.
                val scaleMultiplicator = cameraSource.previewSize.width.toFloat() / cameraSource.previewSize.height.toFloat()
                cameraView.layoutParams.height = (width * scaleMultiplicator).toInt()
                cameraView.offsetTopAndBottom((height - cameraView.layoutParams.height) / 2)
                // The camera only ran to learn the preview size, and surfaceCreated starts it
                // again for real.
                cameraSource.stop()
            } catch (e: IOException) {
                // The new surface may not exist yet; surfaceChanged then sets the height.
                Log.e("CAMERA SOURCE", e.message)
            }
        }


        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                w: Int,
                h: Int
            ) {
                val scaleMultiplicator = cameraSource.previewSize.width.toFloat() / cameraSource.previewSize.height.toFloat()
                cameraView.layoutParams.height = (width * scaleMultiplicator).toInt()
                // Offsets add up, so the one applied before is taken back first.
                cameraView.offsetTopAndBottom((height - cameraView.layoutParams.height) / 2 - cameraView.top)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Stops the camera while there is no surface to draw on. A newly created surface
                // starts it again.
                cameraSource.stop()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    cameraSource.start(cameraView.holder)
                } catch (e: IOException) {
                    Log.e("CAMERA SOURCE", e.message)
                }
            }
        })

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
                Log.d(TAG, "release ---")
            }

            // Detections arrive repeatedly while a code is visible, and updateJS moves the
            // JavaScript call onto the UI thread itself.
            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                val barcodes = detections?.detectedItems

                if (barcodes != null && barcodes.size() != 0) {
                    // When several codes are visible, only the first detected item is used.
                    val qrContent = barcodes.valueAt(0).displayValue

                    if (qrContent != lastScannedQr) {
                        lastScannedQr = qrContent
                        updateJS()
                    }
                }
            }

        })
    }

    fun updateJS() {
        // Appending the JSONObject to the string writes it as a JSON literal, so the scanned text
        // arrives quoted and escaped as the event's data argument.
        val dataObject = JSONObject()
        dataObject.put("value", lastScannedQr)
        (context as MainActivity).runOnUiThread {
            JSInterface.webView.evaluateJavascript(
                "nativeEventTrigger(${this.id}, 'onInput', "+dataObject+")",
                null
            )
        }
    }



    // LAYOUT FUNCTIONS
    override var currentWidth = 0

    override var currentHeight = 0

    // The last edges start at 0, so the first layout away from the origin always notifies.
    var lastLeft = 0
    var lastTop = 0
    var lastRight = 0
    var lastBottom = 0
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // onLayoutDidChange runs on every layout pass. The native notification below is filtered.
        onLayoutDidChange(this)

        // An edge must move by more than one pixel before the native side is notified, so a jump
        // from 100 to 101 is ignored but a jump to 102 is not.
        if(Math.abs(lastLeft - left) > 1 || Math.abs(lastTop - top) > 1 || Math.abs(lastRight - right) > 1 || Math.abs(lastBottom - bottom) > 1) {
            lastLeft = left
            lastTop = top
            lastRight = right
            lastBottom = bottom
            notifyNativeOnLayout(this)
        }
    }

    // Only the permission result is used by this view, so other activity results are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
