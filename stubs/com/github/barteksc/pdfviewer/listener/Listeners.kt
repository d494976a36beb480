// Stand-in for AndroidPdfViewer's listeners (com.github.barteksc.pdfviewer.listener), used because the
// library is not served (see PDFView.kt). The callbacks PDFView's load() reports to.
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}

fun interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}

fun interface OnPageErrorListener {
    fun onPageError(page: Int, t: Throwable?)
}
