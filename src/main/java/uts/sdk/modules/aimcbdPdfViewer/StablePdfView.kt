/*
 * Subclasses PDFView with null attributes; release on detach stays off by default because
 * releaseOnDetach starts false.
 */
package uts.sdk.modules.aimcbdPdfViewer

import android.content.Context

import com.github.barteksc.pdfviewer.PDFView

// 仅在 releaseOnDetach 为 true 时才执行 PDFView 的分离释放逻辑
internal class StablePdfView : PDFView {
 constructor(context: Context) : super(context, null)
 var releaseOnDetach: Boolean = false

 override fun onDetachedFromWindow() {
  if (this.releaseOnDetach) {
   super.onDetachedFromWindow()
  }
 }
}
