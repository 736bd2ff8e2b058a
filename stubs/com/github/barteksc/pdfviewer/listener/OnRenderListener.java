// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer, not served): a listener of the PDF view.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages);
}
