/*
 * Provides an image-upload card for a page shown in a WebView. Tapping the picture offers camera
 * or gallery, gets the needed runtime permission, opens the chosen picker and sends the photo to
 * the page's JavaScript as a base64 JPEG through nativeEventTrigger, tagged with the view's id.
 * The activity links the steps: while attached, the view is registered as an
 * ActivityResultObserver, and permission and picker results both come back under the same request
 * codes. The awaitsResult flag ties each result to the input that asked for it; it is set before
 * each request and cleared when a result arrives. configureView applies JSON styles: it picks a
 * placeholder picture from a URL, data URI, SVG file, inline SVG markup or local resource, then
 * sets the border and corners.
 */
package de.meltevan.io_app_android.viewComponents

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.interfaces.ActivityResultObservable
import de.meltevan.io_app_android.interfaces.ActivityResultObserver
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.JSInterface
import de.meltevan.io_app_android.services.Permissions
import de.meltevan.io_app_android.services.ScriptLoader
import de.meltevan.io_app_android.services.SvgToImage

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

import org.json.JSONObject

class IOFileInput(context: Context, jsonViewProperties: JSONObject) : MaterialCardView(context), IOViewComponent, ActivityResultObserver{
    /**
     * REQUEST_CAMERA is the camera permission and REQUEST_GALLERY the gallery permission. These
     * match the activity request codes used in onActivityResult. Each granted entry starts its picker, and
     * only one permission is requested per code. Every attached input gets each result, so one
     * that did not ask passes it by.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Clearing the flag here and letting the picker set it again keeps it true across the step
        // from permission dialog to picker, so the later onActivityResult is still accepted. A
        // denied request just leaves it false.
        if (!awaitsResult) return
        awaitsResult = false
        if (requestCode == Permissions.REQUEST_GALLERY){
            for(i in grantResults.indices){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    pickImageFromGallery()
                }
            }
        } else if (requestCode == Permissions.REQUEST_CAMERA){
            for(i in grantResults.indices){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    pickImageFromCamera()
                }
            }
        }

    }
    public override var currentWidth: Int = 0
    public override var currentHeight: Int = 0
    public override var jsonViewProperties: JSONObject = JSONObject()
    var localBgColor: String? = null
    /**
     * The card's only child. It shows the upload placeholder, then any style picture, then the
     * chosen photo, and a tap on it opens the source dialog.
     */
    val image = ImageView(context)
    /**
     * Kept between configureView calls, so once a radius has been set, a later style without
     * borderRadius still gets rounded corners.
     */
    var borderRadius: Int? = null
    // Set while this input waits for the permission or picker it asked for.
    private var awaitsResult = false

    init {
        this.image.setImageResource(R.drawable.upload)
        // addView must come before the layoutParams edits below, because the FrameLayout gives the
        // child its default layout params only when it is added; until then layoutParams is null.
        addView(this.image)
        this.image.adjustViewBounds = true
        this.image.scaleType = ImageView.ScaleType.FIT_CENTER
        this.image.layoutParams.width = LayoutParams.MATCH_PARENT
        this.image.layoutParams.height = LayoutParams.MATCH_PARENT
        val params = this.image.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        // Reassigning the params, not just changing them in place, applies the gravity and asks
        // for a new layout.
        this.image.layoutParams = params
        // The dialog's index 0 is the camera and index 1 the gallery, following the order of
        // pictureDialogItems.
        this.image.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                //if a button is clicked, pick image from camera or open photo app
                var pictureDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                pictureDialog.setTitle("Select photo source")
                val pictureDialogItems = arrayOf("Camera", "Photo gallery")
                pictureDialog.setItems(pictureDialogItems, object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Set before branching so that either path, a permission request or a
                        // direct picker launch, is answered. Dismissing the dialog without
                        // choosing runs no item click, so the flag is not set.
                        this@IOFileInput.awaitsResult = true
                        when(which){
                            // If user clicked Camera
                            0 ->{

                                // Runtime permission checks exist from API 23; older systems grant
                                // CAMERA at install, so the camera opens directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ContextCompat.checkSelfPermission(
                                            this@IOFileInput.context,
                                            Manifest.permission.CAMERA
                                        ) == PackageManager.PERMISSION_DENIED
                                    ) {
                                        val permissions = arrayOf(Manifest.permission.CAMERA)
                                        // The answer returns through the activity to
                                        // onRequestPermissionsResult under REQUEST_CAMERA. The
                                        // context must be MainActivity, or the cast throws
                                        // ClassCastException.
                                        ActivityCompat.requestPermissions(
                                            this@IOFileInput.context as MainActivity,
                                            permissions,
                                            Permissions.REQUEST_CAMERA
                                        )
                                    } else {
                                        this@IOFileInput.pickImageFromCamera()
                                    }
                                } else {
                                    this@IOFileInput.pickImageFromCamera()
                                }
                            }

                            // If user clicked Photo gallery
                            1 ->{
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    // Same flow for the gallery, with READ_EXTERNAL_STORAGE and
                                    // REQUEST_GALLERY.
                                    if(ContextCompat.checkSelfPermission(this@IOFileInput.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        ActivityCompat.requestPermissions(this@IOFileInput.context as MainActivity, permissions, Permissions.REQUEST_GALLERY)
                                    } else {
                                        this@IOFileInput.pickImageFromGallery()
                                    }
                                } else {
                                    this@IOFileInput.pickImageFromGallery()
                                }
                            }
                        }
                    }

                })
                pictureDialog.create().show()


            }

        })
        // Stored last, after the image and click handler are wired; init applies none of these
        // properties itself.
        this.jsonViewProperties = jsonViewProperties

    }

    /**
     * Returns a new bitmap turned clockwise by angle degrees and sized to the rotated bounds, with
     * filtering on; a 90-degree turn of a 1000×750 bitmap gives 750×1000.
     */
    fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Opens the system picker for any image type; the chosen item comes back as a content Uri in
     * data.data in onActivityResult.
     */
    internal fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        awaitsResult = true
        // The request code must match the gallery branch in onActivityResult.
        ActivityCompat.startActivityForResult(this@IOFileInput.context as MainActivity, intent, Permissions.REQUEST_GALLERY, null);//REQUEST_CODE
    }

    /**
     * Asks a camera app for a picture without passing an output Uri, so the result is only the
     * small preview bitmap in the extras under "data".
     */
    internal fun pickImageFromCamera(){
        val intent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        awaitsResult = true
        ActivityCompat.startActivityForResult(this@IOFileInput.context as MainActivity, intent,Permissions.REQUEST_CAMERA, null)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super<MaterialCardView>.onLayout(changed, l, t, r, b)

        // Reports every layout pass through onLayoutDidChange, after the card has positioned its
        // children.
        onLayoutDidChange(this)
    }

    override fun onAttachedToWindow() {
        // Registering only while attached means the activity forwards results just to inputs in a
        // window. The context must implement ActivityResultObservable.
        super.onAttachedToWindow()
        (this.context as ActivityResultObservable).addObserver(this)
    }

    override fun onDetachedFromWindow() {
        // Unregistering stops later results from reaching the detached view and drops the
        // activity's reference to it.
        super.onDetachedFromWindow()
        (this.context as ActivityResultObservable).removeObserver(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!awaitsResult) return
        // Clearing the flag first means one launch is answered once, even if the handling below
        // returns early or throws.
        awaitsResult = false
        when(requestCode) {
            Permissions.REQUEST_CAMERA -> {
                // A cancelled capture sends nothing and leaves the current picture.
                if (resultCode == Activity.RESULT_OK
                ) {
                    Log.d("IOFile", "data!!.extras --- ${data!!.extras}")
                    val extras = data.extras!!
                    // The camera returns its preview bitmap under the extras key "data"; if none
                    // is there, an error is logged instead of a value being sent.
                    val imageBitmap = extras.get("data") as Bitmap?
                    if (imageBitmap != null) {
                        // Scaling to a fixed 1000×1000 gives the page a square image whatever the
                        // preview's shape; filtering smooths the enlargement.
                        val scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, 1000, 1000,
                            true);
                        image.setImageBitmap(scaledBitmap)
                        val out = ByteArrayOutputStream()
                        // JPEG at quality 50 keeps the base64 string that crosses into JavaScript
                        // small.
                        scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 50, out)
                        // Base64.DEFAULT wraps lines with newlines. JSONObject escapes them as \n
                        // when the object is written into the script, so the string literal stays
                        // valid.
                        val imageUrlWithPrefix = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                        val onChangeValues = JSONObject()
                        onChangeValues.put("base64", imageUrlWithPrefix)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The JSON is written straight into the call as a JavaScript object
                            // literal, e.g. nativeEventTrigger(5, 'onChange', {"base64":"..."})
                            // for view id 5. evaluateJavascript exists from API 19; older systems
                            // get a javascript: URL.
                            JSInterface.webView.evaluateJavascript("nativeEventTrigger(${this.id}, 'onChange', $onChangeValues)", null)
                        } else {
                            JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${this.id}, 'onChange', $onChangeValues)")
                        }
                    } else {
                        Log.e("IOFileInput", "onActivityResult camera image data invalid")
                    }

                }
            }
            // A gallery pick arrives as a content Uri. The file path and orientation come from
            // MediaStore columns, the image is decoded at reduced size and turned upright, then it
            // is sent like a camera photo.
            Permissions.REQUEST_GALLERY -> {
                if (resultCode == Activity.RESULT_OK){
                    if (data != null){
                        try {
                            val contentUri = data.data
                            if (contentUri == null) {
                                // No Uri means nothing to show, and the flag was already cleared
                                // above.
                                return
                            }
                            // DATA holds the file path and ORIENTATION the rotation in degrees,
                            // such as 0, 90, 180 or 270.
                            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION)
                            //get cursor to image
                            val cursor: Cursor? = (this@IOFileInput.context as MainActivity).contentResolver.query(
                                contentUri,
                                filePathColumn, null, null, null)
                            //get image path and rotation
                            cursor?.moveToFirst()
                            // Both indexes are null only when the query gave no cursor, which
                            // leaves the path null and the rotation 0.
                            val imagePathIndex = filePathColumn[0]?.let { cursor?.getColumnIndex(it) }
                            val imageRotationIndex = filePathColumn[1]?.let { cursor?.getColumnIndex(it) }
                            var imagePath: String? = null
                            if (imagePathIndex != null) {
                                imagePath = cursor?.getString(imagePathIndex)
                            }
                            var imageRotation: Int = 0
                            if (imageRotationIndex != null) {
                                imageRotation = cursor?.getInt(imageRotationIndex) ?: 0
                            }
                            // Closed once the two values are read; everything after works from the
                            // path alone.
                            cursor?.close()
                            val options: BitmapFactory.Options = BitmapFactory.Options()
                            // A first pass with inJustDecodeBounds fills only outWidth and
                            // outHeight, without allocating pixels, so the sample size can be
                            // chosen before the full decode.
                            options.inJustDecodeBounds = true

                            BitmapFactory.decodeFile(imagePath, options)
                            // Calculate inSampleSize
                            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            val display = wm.defaultDisplay
                            val size = Point()
                            display.getSize(size)
                            // The target is the default display's size in pixels. BitmapFactory
                            // treats inSampleSize as a divisor, so 4 decodes a 4000×3000 photo to
                            // 1000×750.
                            options.inSampleSize = calculateInSampleSize(options, size.x, size.y)
                            // Decode bitmap with inSampleSize set
                            options.inJustDecodeBounds = false
                            // Declared non-null, so if decoding yields no bitmap the assignment
                            // throws and the catch skips both the preview and the event.
                            var scaledImage: Bitmap = BitmapFactory.decodeFile(imagePath, options)
                            if (imageRotation != 0) {
                                // Turns the bitmap by the stored orientation so the preview and
                                // the sent JPEG are upright; 0 skips the extra copy.
                                scaledImage = rotateImage(scaledImage, imageRotation.toFloat())
                            }

                            image.setImageBitmap(scaledImage)
                            val out = ByteArrayOutputStream()
                            scaledImage.compress(Bitmap.CompressFormat.JPEG, 50, out)
                            val imageUrlWithPrefix = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                            val onChangeValues = JSONObject()
                            onChangeValues.put("base64", imageUrlWithPrefix)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                JSInterface.webView.evaluateJavascript("nativeEventTrigger(${this.id}, 'onChange', $onChangeValues)", null)
                            } else {
                                JSInterface.webView.loadUrl("javascript:nativeEventTrigger(${this.id}, 'onChange', $onChangeValues)")
                            }
                        } catch (e: Exception) {
                            // Any failure in the gallery path is only printed, leaving the picture
                            // and the page unchanged.
                            println(e)
                        }
                    }
                }
            }
        }
    }

    override fun configureView(v: View, viewProperties: JSONObject){
        super<IOViewComponent>.configureView(v, viewProperties)
        val styles = viewProperties.optJSONObject("styles")

        // Replaces the FIT_CENTER set in init: CENTER_INSIDE shrinks a large picture to fit but
        // never enlarges a small one.
        this.image.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // imageUrl is null only when styles or background is absent. A missing imageURL key gives
        // an empty string, which matches no branch and is stopped by the final isNullOrEmpty
        // check.
        val imageUrl = styles?.optJSONObject("background")?.optString("imageURL")
        // The branches are tried in order: http prefix, data prefix, .svg suffix, inline <svg
        // markup, then a local file name. So an https URL, or a remote URL ending in .svg, takes
        // this branch.
        if (imageUrl != null && imageUrl.startsWith("http")) {
            try {
                val url = URL(imageUrl)
                // The download runs synchronously on the calling thread and use closes the stream;
                // any exception shows the error drawable instead.
                val bitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                this.image.setImageBitmap(bitmap)
            }
            catch (e: Exception) { // Catch the download exception
                this.image.setImageResource(R.drawable.error)
                this.image.requestLayout()
            }
        } else if (imageUrl != null && imageUrl.startsWith("data")) {
            // strip the data URI prefix, keep only the base64 payload
            val imageUrlBase64 = imageUrl.substringAfter(",")
            // Malformed base64 decodes to nothing, as data that is no picture.
            val imageBytes = try { Base64.decode(imageUrlBase64, Base64.DEFAULT) } catch (e: IllegalArgumentException) { ByteArray(0) }
            val options: BitmapFactory.Options = BitmapFactory.Options()
            // Same two-pass decode as the gallery path: bounds first, then pixels at the sample
            // size chosen for the screen.
            options.inJustDecodeBounds = true

            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            // Calculate inSampleSize
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.getDefaultDisplay()
            val size = Point()
            display.getSize(size)
            options.inSampleSize = calculateInSampleSize(options, size.x, size.y)
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            val scaledImage: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)

            // A null bitmap, such as from the empty array, leaves the view with no picture.
            this.image.setImageBitmap(scaledImage)
        } else if (imageUrl != null && imageUrl.endsWith(".svg")){
            // A .svg name is resolved under the resources folder of the script directory and
            // rendered by SvgToImage at the requested color and size.
            val baseURL = ScriptLoader.getOrCreateIOScriptDirectory()
            val url = Uri.parse("$baseURL/resources/$imageUrl")

            // optString falls back to black only when the key is absent.
            val iconColor: String = styles?.optJSONObject("background")?.optString("iconColor", "#000000") ?: "#000000"
            // optInt returns 0 for a missing width, so the view's current size is used only when
            // the layout object itself is absent.
            val iconWidth: Int = styles?.optJSONObject("layout")?.optInt("width") ?: this.getWidth()
            val iconHeight: Int = styles?.optJSONObject("layout")?.optInt("height") ?: this.getHeight()

            // Below API 19 neither SVG branch draws anything, and the picture set earlier stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SvgToImage.getBase64(url, iconColor, dpToPx(iconWidth), dpToPx(iconHeight)) { output: String ->
                    val decodedString: ByteArray = Base64.decode(output, Base64.DEFAULT)
                    val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    // The bitmap is set through runOnUiThread because views may only be changed on
                    // the UI thread; it runs at once when already there.
                    val activity: MainActivity? = (this.context as MainActivity)
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() { this@IOFileInput.image.setImageBitmap(decodedByte) }
                    })
                }
            }
        } else if (imageUrl != null && imageUrl.trim().startsWith("<svg")){
            Log.d("IOImage", "from svg $imageUrl")
            val iconColor: String = styles?.optJSONObject("background")?.optString("iconColor", "#000000") ?: "#000000"
            val iconWidth: Int = styles?.optJSONObject("layout")?.optInt("width") ?: this.getWidth()
            val iconHeight: Int = styles?.optJSONObject("layout")?.optInt("height") ?: this.getHeight()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Passes the markup itself rather than a Uri. The trim in the test only decides
                // the branch; the string passed keeps any leading whitespace.
                SvgToImage.getBase64(imageUrl, iconColor, dpToPx(iconWidth), dpToPx(iconHeight)) { output: String ->
                    val decodedString: ByteArray = Base64.decode(output, Base64.DEFAULT)
                    val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    val activity: MainActivity? = (this.context as MainActivity)
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() { this@IOFileInput.image.setImageBitmap(decodedByte) }
                    })
                }
            }
        } else {
            // A plain name is looked up under resources; a missing file leaves the current
            // picture, at first the upload placeholder.
            if (!imageUrl.isNullOrEmpty()) {
                //check if the image exists locally
                val path = "${ScriptLoader.getOrCreateIOScriptDirectory()}/resources/$imageUrl"
                val file = File(path)
                if (file.exists()) {
                    this.image.setImageURI(Uri.fromFile(file))
                }
            }
        }

        val border = styles?.optJSONObject("border")
        if (border != null) {
            // optInt gives 0 for a missing width, so a border object without width removes the
            // stroke.
            this.strokeWidth = dpToPx(border.optInt("width"))
        }
        // optString returns an empty string for a missing key, so the color is set only when
        // given. parseColor accepts forms like #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException for others.
        if (!styles?.optString("borderColor").isNullOrEmpty()){
            this.strokeColor = Color.parseColor(styles?.optString("borderColor"))
        }
        // opt returns null for a missing key, so the stored radius changes only when the style
        // names one.
        if (styles != null && styles.opt("borderRadius") != null) {
            this.borderRadius = styles?.optInt("borderRadius")
        }
        if (this.borderRadius != null) {
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners,
            // so every corner gets the same radius; the null inner arrays make a filled shape.
            val shape = RoundRectShape(  floatArrayOf(dpToPx(this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat(), dpToPx(
                this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat(), dpToPx(this.borderRadius!!).toFloat()), null, null)
            val shapeDrawable = ShapeDrawable(shape)
            val paint = shapeDrawable.paint
            // The rounded shape is painted white, the same color used when no radius is set.
            paint.color = Color.WHITE
            this.background = shapeDrawable;
        } else {
            this.setBackgroundColor(Color.WHITE)
        }

    }
}
