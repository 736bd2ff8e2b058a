/*
 * Groups optional PDF viewer callbacks for readiness and state snapshots, bookmark lists or their
 * JSON, search results and error messages; each defaults to null.
 */
package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PdfViewerListener(
  open var onReady: ((state: PdfViewerState) -> Unit)? = null,
  open var onState: ((state: PdfViewerState) -> Unit)? = null,
  open var onBookmarks: ((list: UTSArray<PdfBookmarkItem>) -> Unit)? = null,
  open var onBookmarksJson: ((json: String) -> Unit)? = null,
  open var onFindResult: ((result: PdfFindResult) -> Unit)? = null,
  open var onError: ((message: String) -> Unit)? = null
) : UTSObject() {
}
