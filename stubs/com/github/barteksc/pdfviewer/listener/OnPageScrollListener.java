// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer, not served): a listener of the PDF view.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
