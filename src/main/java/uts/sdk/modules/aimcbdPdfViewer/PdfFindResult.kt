/*
 * Holds one PDF keyword-search result passed to listeners; only done has a default, false.
 */
package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfFindResult(
  @JsonNotNull
  open var keyword: String,
  @JsonNotNull
  open var page: Number,
  @JsonNotNull
  open var index: Number,
  @JsonNotNull
  open var total: Number,
  @JsonNotNull
  open var done: Boolean = false
) : UTSObject() {
}
