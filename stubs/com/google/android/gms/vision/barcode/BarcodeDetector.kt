// Stand-in for Mobile Vision's barcode detector (com.google.android.gms.vision.barcode), used because
// the real detector comes from Google Play services. It decodes QR codes in a camera frame with ZXing.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class Barcode(val displayValue: String) {
    companion object {
        const val QR_CODE = 256
    }
}

class BarcodeDetector private constructor(private val formats: Int) : Detector<Barcode>() {
    override fun detect(bitmap: Bitmap): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        if (formats and Barcode.QR_CODE == 0) {
            return found
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        try {
            found.append(0, Barcode(QRCodeReader().decode(image).text))
        } catch (e: ReaderException) {
            // No readable QR code in this frame.
        }
        return found
    }

    class Builder(context: Context) {
        private var formats = 0

        fun setBarcodeFormats(formats: Int): Builder {
            this.formats = formats
            return this
        }

        fun build() = BarcodeDetector(formats)
    }
}
