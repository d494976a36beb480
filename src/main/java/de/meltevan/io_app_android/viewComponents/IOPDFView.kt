package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.interfaces.IOViewComponent
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class IOPDFView(context: Context, jsonViewProperties: JSONObject) : LinearLayout(context), IOViewComponent {
    val TAG = "IOPDFView"
    override var jsonViewProperties: JSONObject = JSONObject()
    override var currentWidth: Int = 0
    override var currentHeight: Int = 0
    private val pdfImageView = ImageView(context)
    private val previousButton = Button(context)
    private val nextButton = Button(context)
    var webview : WebView? = null

    private lateinit var pdfRenderer : PdfRenderer
    private var currentPageNumber: Int = 0
    private var totalPages: Int = 0
    private var currentPage: PdfRenderer.Page? = null

    init {
        this.jsonViewProperties = jsonViewProperties
        // The page sits above the navigation row, taking the height the row leaves.
        orientation = LinearLayout.VERTICAL
        val layoutPageNaviation = LinearLayout(context)

        addView(pdfImageView)
        addView(layoutPageNaviation)
        pdfImageView.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        pdfImageView.layoutParams.height = 0
        (pdfImageView.layoutParams as LinearLayout.LayoutParams).weight = 1.0f

            layoutPageNaviation.layoutParams.width =  LinearLayout.LayoutParams.MATCH_PARENT
            layoutPageNaviation.layoutParams.height =  LinearLayout.LayoutParams.WRAP_CONTENT
            layoutPageNaviation.setMeasureWithLargestChildEnabled(true)
            layoutPageNaviation.orientation = LinearLayout.HORIZONTAL
        // Add Previous and Next Buttons
        layoutPageNaviation.addView(previousButton)
        layoutPageNaviation.addView(nextButton)

        previousButton.layoutParams.width = 0
        previousButton.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        (previousButton.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
        previousButton.text = "Previous"

        nextButton.layoutParams.width = 0
        nextButton.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        (nextButton.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
        nextButton.text = "Next"
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        val srcUrl: String = viewProperties.optJSONObject("customProps")?.optString("sourceUrl") ?: ""
        if (srcUrl.length > 0) {
            // Keep the URL structure intact, only encode characters not allowed in a URL
            val downloadPDFUrl = Uri.encode(srcUrl, ":/?#&=+@,;%")

            val buffer = ByteArray(1024)
            var bytesRead: Int
            val filePath = context.filesDir.path + "/temp"
            val dir = File(filePath)
            if (!dir.exists()) {
                dir.mkdir()
            }
            // Each download gets its own file name of 10 characters drawn from 62 (about 8.4e17
            // names), so no other PDF in this folder is overwritten. The file is removed once it is
            // open, as the open descriptor keeps its content.
            val path = dir.path + "/" + getRandomString(10)
            try {
                val url = URL(downloadPDFUrl)
                url.openConnection().getInputStream().use { inputStream ->
                    FileOutputStream(File(path)).use { outputStream ->
                        while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                        outputStream.flush()

                        // The file is opened only after the flush, so the renderer reads the
                        // complete download.
                        val parcelFileDescriptor = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                        File(path).delete()
                        val renderer = PdfRenderer(parcelFileDescriptor);
                        // The renderer replaced here closes, and with it its file descriptor.
                        if (this::pdfRenderer.isInitialized) pdfRenderer.close()
                        pdfRenderer = renderer;
                        totalPages = pdfRenderer.getPageCount();


                        // Render the first page as a Bitmap
                        val displayMetrics = DisplayMetrics()
                        // The context must be a MainActivity; any other context throws inside the
                        // try and is reported as a download failure.
                        val windowManager = (context as MainActivity).windowManager
                        windowManager.defaultDisplay.getMetrics(displayMetrics)

                        // Calculate the width and height of the Bitmap
                        val height = displayMetrics.heightPixels
                        val width = displayMetrics.widthPixels

                        // The bitmap has the size of the display, not the view, at 4 bytes per
                        // pixel: 1080 x 2340 takes about 10 MB.
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                        // Open the first page
                        val currentPage = pdfRenderer.openPage(0)

                        // Render the page into the bitmap
                        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // The bitmap keeps the rendering; the page must close before another opens.
                        currentPage.close()

                        // Set the bitmap to the ImageView
                        pdfImageView.setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
                // Every failure here ends in this one message: a bad URL, a network or file error,
                // a wrong context, or content that is not a PDF.
                throw Exception("FAILED_TO_DOWNLOAD_PDF_FILE")
            }
        }
    }

    /**
     * The result is empty when length is 0 or less.
     */
    fun getRandomString(length: Int): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }


}
