/*
 * Snapshot of the viewer's current page, page count, scale and scroll ratio, all required.
 */
package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfViewerState(
  @JsonNotNull
  open var page: Number,
  @JsonNotNull
  open var pageCount: Number,
  @JsonNotNull
  open var scale: Number,
  @JsonNotNull
  open var scrollRatio: Number
) : UTSObject() {
}
