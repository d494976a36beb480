/*
 * Shows a PDF fetched from a URL inside a LinearLayout that inflates the pdf_viewer layout and
 * looks up its PDFView in init, so configureView can rely on pdfView being set. configureView
 * reads the source and loading message from the customProps JSON object, queues loading toasts,
 * opens a URL connection and streams the PDF into the PDFView, with this view registered as the
 * load, page-change and page-error listener. Both loadComplete and onPageError cancel the queued
 * toasts through clearToasts. Each layout pass is reported through the IOViewComponent
 * onLayoutDidChange hook.
 */
package de.meltevan.io_app_android.viewComponents

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener

import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.interfaces.IOViewComponent

import java.net.URL
import java.net.URLConnection

import org.json.JSONObject

class IOPDFViewer(context: Context?, jsonViewProperties: JSONObject): LinearLayout(context), IOViewComponent, OnPageChangeListener,
    OnLoadCompleteListener, OnPageErrorListener {

    val TAG: String = "IOPDFViewer"
    override var currentHeight: Int = 0
    override var currentWidth: Int = 0
    override var jsonViewProperties: JSONObject = JSONObject()
    /**
     * Holds the toasts queued by the current load so that clearToasts can cancel them together.
     */
    var loadingToasts = ArrayList<Toast>()
    var webview: WebView? = null
    var loadingMessage = "Loading .."
    var pdfView: PDFView? = null

    init {
        this.jsonViewProperties = jsonViewProperties
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.pdf_viewer, this)
        pdfView = findViewById(R.id.pdfView)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onLayoutDidChange(this)
    }

    override fun configureView(v: View, viewProperties: JSONObject) {
        super.configureView(v, viewProperties)
        Log.d(TAG, "configureView $viewProperties")
        val customProps = viewProperties.optJSONObject("customProps")
        // optString gives an empty string when customProps lacks "source", and a missing
        // customProps also yields "", so nothing is loaded in either case.
        val source = customProps?.optString("source") ?: ""
        val loadingMessageTmp = customProps?.optString("loadingMessage")
        // An empty or missing loadingMessage keeps the previous value, which starts as "Loading
        // ..".
        if (!loadingMessageTmp.isNullOrEmpty()) {
            loadingMessage = loadingMessageTmp
        }
        if (source.isNotEmpty()) {
            Log.d(TAG, "source url --- " + Uri.parse(source) + " " + pdfView)

            // Cancels toasts left from an earlier configureView call before queuing new ones.
            clearToasts()
            // The range 0..10 is inclusive, so 11 long toasts are queued.
            for (i in 0..10) { // queue several long toasts so the loading message stays visible while the PDF loads
                val toast = Toast.makeText(context, loadingMessage, Toast.LENGTH_LONG)
                loadingToasts.add(toast)
                toast.show()
            }

            try{
                val connection: URLConnection = URL(source).openConnection()
                pdfView!!.fromStream(connection.getInputStream())
                    .defaultPage(0)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .spacing(10)
                    .onPageError(this)
                    .load()
            }catch (e: Exception){
                // Any exception from opening the URL or starting the load is replaced by a plain
                // Exception with the message FAILED_TO_LOAD_PDF, without the original cause
                // attached.
                throw Exception("FAILED_TO_LOAD_PDF")
            }

        }
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        Log.d(TAG, "onPageChanged")
    }

    override fun loadComplete(nbPages: Int) {
        clearToasts()
        Log.d(TAG, "loadComplete")
    }

    override fun onPageError(page: Int, t: Throwable?) {
        clearToasts()
        Log.d(TAG, "onPageError")
    }

    private fun clearToasts() {
        for (toast in loadingToasts) {
            toast.cancel()
        }
        // Replaces the list instead of clearing it, so later loads start with an empty list.
        loadingToasts = ArrayList<Toast>()
    }

}
