// Stand-in for Mobile Vision's camera and detector base (com.google.android.gms.vision), used because
// both come from Google Play services, which no machine here has. The camera stands in for the device:
// a run shows it an image with showFrame (CameraSource.current is the one built last), and the frame
// goes to its detector, which hands what it finds to its processor.
package com.google.android.gms.vision

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import android.util.SparseArray
import android.view.SurfaceHolder

class CameraSource private constructor(private val detector: Detector<*>) {
    // The stand-in camera's fixed preview resolution (landscape, as a camera sensor reports it).
    val previewSize = Size(1280, 720)

    // No device preview to open or close: frames come only through showFrame.
    fun start(holder: SurfaceHolder) = this

    fun stop() {}

    fun showFrame(bitmap: Bitmap) {
        detector.receiveFrame(bitmap)
    }

    class Builder(context: Context, private val detector: Detector<*>) {
        fun setAutoFocusEnabled(enabled: Boolean) = this

        fun build(): CameraSource {
            val camera = CameraSource(detector)
            current = camera
            return camera
        }
    }

    companion object {
        @JvmStatic
        var current: CameraSource? = null
            private set
    }
}

abstract class Detector<T> {
    private var processor: Processor<T>? = null

    abstract fun detect(bitmap: Bitmap): SparseArray<T>

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    fun receiveFrame(bitmap: Bitmap) {
        processor?.receiveDetections(Detections(detect(bitmap)))
    }

    class Detections<T>(val detectedItems: SparseArray<T>)

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>?)
    }
}
