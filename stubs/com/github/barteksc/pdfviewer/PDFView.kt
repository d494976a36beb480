// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer), used because it is not served under
// its own name and its renderer is native code. PDFView is a plain view; load() reads the stream, takes
// the real page count from Apache PDFBox and reports it to the listeners (nothing is drawn).
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.InputStream

class PDFView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var pageCount = 0
        private set

    fun fromStream(stream: InputStream) = Configurator(stream)

    inner class Configurator(private val stream: InputStream) {
        private var defaultPage = 0
        private var onLoad: OnLoadCompleteListener? = null
        private var onPageChange: OnPageChangeListener? = null
        private var onPageError: OnPageErrorListener? = null

        fun defaultPage(page: Int): Configurator {
            defaultPage = page
            return this
        }

        fun onLoad(listener: OnLoadCompleteListener): Configurator {
            onLoad = listener
            return this
        }

        fun onPageChange(listener: OnPageChangeListener): Configurator {
            onPageChange = listener
            return this
        }

        fun onPageError(listener: OnPageErrorListener): Configurator {
            onPageError = listener
            return this
        }

        // Rendering options: nothing is rendered here.
        fun enableAnnotationRendering(enable: Boolean) = this

        fun spacing(spacing: Int) = this

        fun load() {
            val count = try {
                stream.use { PDDocument.load(it.readBytes()).use { document -> document.numberOfPages } }
            } catch (e: Exception) {
                onPageError?.onPageError(0, e)
                return
            }
            pageCount = count
            onLoad?.loadComplete(count)
            onPageChange?.onPageChanged(defaultPage, count)
        }
    }
}
