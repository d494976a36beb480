package de.meltevan.io_app_android.viewComponents

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import android.widget.ImageView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage

import org.json.JSONObject

/**
 * This class represents an icon view.
 * It contains a method to get an icon in form of a resized BitmapDrawable.
 * It extends ImageView and implements IOViewComponent.
 */
@SuppressLint("ViewConstructor")
class IOIcon(context: Context?, override var jsonViewProperties: JSONObject): ImageView(context), IOViewComponent{

    var iconDrawable: BitmapDrawable? = null
    override var currentWidth = 0
    override var currentHeight = 0
    var iconName: String? = null
    private var iconPath: Uri? = null
    private var iconColor: String? = null

    /**
     * Get the icon as a resized BitmapDrawable.
     * The drawable is cached after the first successful conversion, until configureView runs again.
     * @param width The width of the icon.
     * @param height The height of the icon.
     * @param callback Receives the icon as a resized BitmapDrawable, or null if it could not be created.
     */
    fun getIconDrawable(
        width: Int = dpToPx(24),
        height: Int = dpToPx(24),
        callback: (BitmapDrawable?) -> Unit
    ) {
        // Local copy so the null check smart-casts; a second read of the var could differ.
        val drawable = iconDrawable
        if (drawable != null) {
            callback(drawable)
        } else {
            // Below KitKat no conversion is attempted and the callback always gets null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // At first, try to read the path property and convert the SVG to a Base64 string. Then convert the Base64 string to a Bitmap.
                val path = iconPath ?: run {
                    callback(null)
                    return
                }
                val iconColor = iconColor ?: run {
                    callback(null)
                    return
                }
                SvgToImage.getBase64(path, iconColor, width, height) { base64String ->
                    if (base64String.isEmpty()) {
                        callback(null)
                        return@getBase64
                    }
                    val decodedString: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
                    val decodedBitmap =
                        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    // Cached here, so later calls return this bitmap whatever width and height
                    // they pass.
                    iconDrawable = BitmapDrawable(resources, decodedBitmap)
                    callback(iconDrawable!!)
                }
            } else {
                callback(null)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }

    override fun configureView(
        v: View,
        viewProperties: JSONObject
    ) {
        super.configureView(v, viewProperties)
        val styles = viewProperties.optJSONObject("styles")
        val background = styles?.optJSONObject("background")
        // A new configuration may name another icon, colour or size, so the cached one is dropped.
        iconDrawable = null
        iconName = background?.optString("iconName")
        iconPath = Uri.parse(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/ico/$iconName.ico")
        iconColor = background?.optString("iconColor", "#000000") ?: "#000000"
        val layout = styles?.optJSONObject("layout")
        // optInt returns 0 for a missing key, so 24 applies only when "layout" is absent.
        val width: Int = layout?.optInt("width") ?: 24
        val height: Int = layout?.optInt("height") ?: 24

        // Loading runs only once the view is attached to a parent.
        if(parent != null){
            getIconDrawable(dpToPx(width), dpToPx(height)){ drawable ->
                (this.context as MainActivity).runOnUiThread {
                    this.setImageDrawable(drawable)
                }
            }
        }
    }

    override fun destroy(v: View) {
        // Icons inside a nav bar are removed through the bar.
        if (v.parent is IONavBar) {
            (v.parent as IONavBar).destroySubview(v)
        } else {
            super.destroy(v)
        }

    }
}
