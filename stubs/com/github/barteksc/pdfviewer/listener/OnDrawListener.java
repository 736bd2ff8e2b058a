// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer, not served): a listener of the PDF view.
package com.github.barteksc.pdfviewer.listener;

public interface OnDrawListener {
    void onLayerDrawn(android.graphics.Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
