package de.meltevan.io_app_android.viewComponents

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.google.android.material.card.MaterialCardView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage

import java.io.File

import kotlin.math.abs

import org.json.JSONObject

/**
 * The view is built only from code with a JSON object, so it cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class IOImage(context: Context, jsonViewProperties: JSONObject) : MaterialCardView(context), IOViewComponent {

    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentHeight: Int = 0
    override var currentWidth: Int = 0

    // lastTop, lastBottom, lastLeft and lastRight are syncing the last update of layout parameters to native.
    // E.g. Sometimes changes are made and throw onLayout() with invalid empty values (0) which would be removed afterwards w/ the next layout update.
    // To prevent freezing the view with broken layout parameters we only allow to update new values.
    var lastTop: Int = 0
    var lastBottom: Int = 0
    var lastLeft: Int = 0
    var lastRight: Int = 0

    var iconDrawable:BitmapDrawable? = null
    private var iconPath:Uri? = null
    private var iconColor:String? = null

    val image: ImageView
    var localBgColor:String? = null
    var borderRadius:Int? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onLayoutDidChange(this)

        // There are values of top, bottom, left and right which are sent to native for further positioning calculations.
        // These values behave a bit buggy sometimes. For example:
        // Imagine a view with value = 50 for top, bottom, left and right
        // Then the view gets some changes (e.g. color) and all sides go to zero and immediately back to 50. This leads into buggy animated positioning and should be prevented.

        // Get the values which are now considered to be "correct".
        // IMPORTANT: lastXYZ has to be smaller/larger than XYZ for allowing the threshold. It won't work if values are equal.
        if (
            abs(lastLeft - left) > 1 || abs(lastTop - top) > 1 || abs(lastRight - right) > 1 || abs(lastBottom - bottom) > 1
        ) {
            // Only a move of more than 1 px on any side is stored and reported. For example, last
            // values 50 and new values 51 report nothing. Because the stored values start at 0, a
            // first layout within 1 px of the origin is not reported.
            lastLeft = left
            lastTop = top
            lastRight = right
            lastBottom = bottom
            notifyNativeOnLayout(this)
        }
    }

    fun getIconDrawable(width:Int = dpToPx(24), height:Int = dpToPx(24), callback:(BitmapDrawable)->Unit) {
        // A cached drawable is returned regardless of the requested width and height, so the first
        // size requested is kept.
        if(iconDrawable !== null) {
            callback(iconDrawable!!)
        } else {
            // Check if current API allows SVG to image converting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Copying the mutable properties into locals lets the null checks below smart-cast
                // them. Without a path and a color the callback is never invoked.
                val currentPath = iconPath
                val currentColor = iconColor
                if(currentPath !== null && currentColor !== null) {
                    SvgToImage.getBase64(currentPath, currentColor, width, height) {
                        val decodedString: ByteArray = android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                        val decodedByte =
                            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                        iconDrawable = BitmapDrawable(resources, decodedByte)
                        callback(iconDrawable!!)
                    }
                }
            }
        }
    }


    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        val styles = viewProperties.optJSONObject("styles")

        val backgroundView = styles?.optJSONObject("background")
        val background = backgroundView?.optString("color")
        val backgroundImage = backgroundView?.optString("imageURL")

        if(!background.isNullOrEmpty()) {
            // Color.parseColor throws IllegalArgumentException for an unparseable colour string.
            setBackgroundColor(Color.parseColor(background))
        }

        // image access via URL
        if (backgroundImage != null && backgroundImage.startsWith("http")) {
            val thread = Thread {
                try {
                    val url = java.net.URL(backgroundImage)
                    val bitmap =
                        url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }

                    (context as MainActivity).runOnUiThread(Runnable {
                        image.setImageBitmap(bitmap)
                    })
                } catch (e: Exception) {
                    (context as MainActivity).runOnUiThread(Runnable {
                        // Any failure while opening or reading the URL shows the error drawable
                        // centred instead of cropped. The scale type is not reset afterwards.
                        image.setImageResource(R.drawable.error)
                        image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        image.requestLayout()
                    })
                }
            }
            thread.start()
        } else if (backgroundImage != null && backgroundImage.startsWith("data")) {
            // image access via Bitmap Container
            val thread = Thread {
                // substringAfter drops the "data:...;base64," header. Without a comma the whole
                // string is decoded. Malformed base64 decodes to nothing, as data that is no picture.
                val imageDataBytes = try {
                    android.util.Base64.decode(backgroundImage.substringAfter(","), android.util.Base64.DEFAULT)
                } catch (e: IllegalArgumentException) { ByteArray(0) }
                val options = BitmapFactory.Options()
                // The first pass only reads the image dimensions and allocates no pixels. The
                // sample size is then chosen against the screen size in pixels before the real
                // decode.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(imageDataBytes, 0, imageDataBytes.size, options)
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = wm.getDefaultDisplay()
                val size = Point()
                display.getSize(size)
                val width = size.x
                val height = size.y
                options.inSampleSize = calculateInSampleSize(options, width, height)
                options.inJustDecodeBounds = false

                val bitmap = BitmapFactory.decodeByteArray(imageDataBytes, 0, imageDataBytes.size, options)
                (context as MainActivity).runOnUiThread(Runnable {
                    image.setImageBitmap(bitmap)
                })
            }
            thread.start()
        } else if(backgroundImage != null && backgroundImage.endsWith(".svg")) {
            // Load as file directly from resources directory
            val backgroundUri = Uri.parse(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/" + backgroundImage)
            val iconColor = backgroundView?.optString("iconColor", "#000000") ?: "#000000"

            // Get sizes from layout
            val layout = styles?.optJSONObject("layout")
            // optInt returns 0 for a missing key, so the fallback to the current view size applies
            // only when there is no layout object.
            val width = layout?.optInt("width") ?: this.width
            val height = layout?.optInt("height") ?: this.height

            // Check if current API allows SVG to image converting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SvgToImage.getBase64(backgroundUri, iconColor, dpToPx(width), dpToPx(height)) {
                    val decodedString: ByteArray = android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                    val decodedByte =
                        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    (context as MainActivity).runOnUiThread {
                        image.setImageBitmap(decodedByte)
                    }

                }
            }
        } else if(backgroundImage != null && backgroundImage.trim().startsWith("<svg")) {
            // Image data comes direct from JSON file
            val iconColor = backgroundView?.optString("iconColor", "#000000") ?: "#000000"

            // Get sizes from layout
            val layout = styles?.optJSONObject("layout")
            val width = layout?.optInt("width") ?: this.width
            val height = layout?.optInt("height") ?: this.height

            // Check if current API allows SVG to image converting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SvgToImage.getBase64(backgroundImage, iconColor, dpToPx(width), dpToPx(height)) {
                    val decodedString: ByteArray = android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                    val decodedByte =
                        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    (context as MainActivity).runOnUiThread {
                        image.setImageBitmap(decodedByte)
                    }

                }
            }
        } else if(!backgroundImage.isNullOrEmpty()) {
            // Load as file directly from resources directory
            val file = File(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/" + backgroundImage)
            if(file.exists()) {
                image.setImageURI(Uri.fromFile(file))
            }
        } else {
            val iconName = backgroundView?.optString("iconName")
            if(!iconName.isNullOrEmpty()) {
                // For example, iconName "home" resolves to the resources/ico/home.ico file in the
                // script directory.
                iconPath = Uri.parse(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/ico/" + iconName + ".ico")
                iconColor = backgroundView?.optString("iconColor", "#000000") ?: "#000000"
                // A new name, colour or size is drawn anew, not taken from the cached icon.
                iconDrawable = null

                // Get sizes from layout
                val layout = styles?.optJSONObject("layout")
                // A layout without width or height yields 0 here, not 24.
                val width = layout?.optInt("width") ?: 24
                val height = layout?.optInt("height") ?: 24
                getIconDrawable(dpToPx(width), dpToPx(height)) {
                    (context as MainActivity).runOnUiThread {
                        image.setImageDrawable(it)
                    }
                }

            }
        }

        // The colour persists across configureView calls. Transparent is the default only when no
        // colour was ever given.
        if(!background.isNullOrEmpty()) {
            localBgColor = background
        } else if(localBgColor == null) {
            localBgColor = "#00000000"
        }

        // Parse border width if it's not equal null
        val border = styles?.optJSONObject("border")
        // A border object without a width gives a stroke width of 0.
        border?.let { setStrokeWidth(dpToPx(it.optInt("width"))) }

        val borderColor = styles?.optString("borderColor")
        if(!borderColor.isNullOrEmpty()) {
            setStrokeColor(Color.parseColor(borderColor))
        }


        // Keep the previous borderRadius unless one is defined in the JSON code
        if(styles != null && styles.opt("borderRadius") != null) {
            borderRadius = styles.optInt("borderRadius")
        }

        // This runs last, so the background set here replaces the one set from the colour above.
        borderRadius?.let {
            // RoundRectShape takes eight values, an x and y radius for each of the four corners.
            // Here every radius is the same converted value.
            val shape =
                ShapeDrawable(RoundRectShape(floatArrayOf(
                    dpToPx(it).toFloat(), dpToPx(it).toFloat(),
                    dpToPx(it).toFloat(), dpToPx(it).toFloat(), dpToPx(it).toFloat(),
                    dpToPx(it).toFloat(), dpToPx(it).toFloat(), dpToPx(it).toFloat()
                ), null,null))
            shape.paint.color = Color.parseColor(localBgColor)
            this.background = shape
        } ?: run {
            setBackgroundColor(Color.parseColor(localBgColor))

        }
    }
    init {
        image = ImageView(context)
        addView(image)
        image.adjustViewBounds = true
        // Images are cropped to fill by default. Only the error path switches to CENTER_INSIDE.
        image.scaleType = ImageView.ScaleType.CENTER_CROP

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setting elevation to 0 removes the card shadow. The property exists only from API
            // 21.
            elevation = 0f
        }

        this.jsonViewProperties = jsonViewProperties
        setBackgroundColor(Color.parseColor("#00000000"))
    }
}
