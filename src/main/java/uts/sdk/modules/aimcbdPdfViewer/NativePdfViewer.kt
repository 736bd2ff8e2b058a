/*
 * Wraps a native Android PDF view element. Construction installs the leak helper and, if the
 * element has an activity, binds an AimcbdPdfAndroidHelper whose callbacks object feeds native
 * events back into the onNative* methods. Those methods update the cached page, pageCount and
 * scale, then publish them to an optional PdfViewerListener and as element events: "opened",
 * "state", "bookmarks", "find" and "error". Commands forward to the helper and do nothing when it
 * is null, except open, which emits an error, and the find calls, which emit a finished empty
 * result. Once destroy sets the destroyed flag, the emit paths stop dispatching.
 */
package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.isNaN
import io.dcloud.uts.parseFloat
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable

/**
 * 原生 PDF 视图；渲染委托 [AimcbdPdfAndroidHelper]。
 */
open class NativePdfViewer(
  private val element: UniNativeViewElement
) {

  /**
   * Helper and callbacks stay null when the element had no activity at construction, so every
   * command checks the helper first.
   */
  private var helper: AimcbdPdfAndroidHelper? = null
  private var callbacks: AimcbdPdfAndroidCallbacks? = null
  private var listener: PdfViewerListener? = null

  private var destroyed = false
  /**
   * Makes "opened" and onReady fire once per opened document; open() and destroy() reset it.
   */
  private var readySent = false

  /**
   * getState overwrites these from the helper whenever one exists, so the cached values only show
   * when the helper is null.
   */
  private var page: Number = 1
  private var pageCount: Number = 0
  private var scale: Number = 1.0

  private var bookmarks: UTSArray<PdfBookmarkItem> = UTSArray()
  /**
   * Keeps the received string as is, so emitBookmarks forwards it unchanged; bookmarks holds the
   * parsed items for getBookmarks.
   */
  private var bookmarksJson: String = "[]"

  private var filePath: String = ""

  init {
    try {
      // A failed install is swallowed so view binding still runs.
      AimcbdPdfViewerLeakHelper.install()
    } catch (_: Throwable) {}
    bindView()
  }

  private fun bindView() {
    // With no activity nothing is bound and the instance stays inert.
    val activity = element.getAndroidActivity() ?: return
    val h = AimcbdPdfAndroidHelper(activity)
    val cb = AimcbdPdfAndroidCallbacks(this)
    h.setCallbacks(cb)
    callbacks = cb
    helper = h
    element.bindAndroidView(h)
  }

  open fun setListener(listener: PdfViewerListener?) {
    this.listener = listener
  }

  open fun onNativeReady(page: Number, pageCount: Number, scale: Number) {
    if (destroyed) return
    this.page = page
    this.pageCount = pageCount
    this.scale = scale
    // Repeated ready calls still update the cache but return here without emitting anything.
    if (readySent) return
    readySent = true
    val state = getState()
    // The order is the "opened" event, then onReady, then a "state" event; getState re-reads the
    // helper, so published values can differ from the arguments.
    safeDispatch("opened", stateToJson(state))
    try {
      listener?.onReady?.invoke(state)
    } catch (_: Throwable) {}
    emitState()
  }

  open fun onNativeState(page: Number, pageCount: Number, scale: Number) {
    if (destroyed) return
    this.page = page
    this.pageCount = pageCount
    this.scale = scale
    emitState()
  }

  open fun onNativeBookmarksJson(json: String) {
    if (destroyed) return
    val s = json.trim()
    // An empty string or the literal "null" resets to "[]"; any other string is stored raw even if
    // parsing yields no items.
    if (s != "" && s != "null") {
      bookmarksJson = s
      bookmarks = parseBookmarksJson(s)
    } else {
      bookmarksJson = "[]"
      bookmarks = UTSArray()
    }
    emitBookmarks()
  }

  open fun onNativeFind(keyword: String, page: Number, index: Number, total: Number, done: Boolean) {
    if (destroyed) return
    val result = PdfFindResult(
      keyword = keyword,
      page = page,
      index = index,
      total = total,
      done = done
    )
    // This call is not wrapped in try, so an exception from onFindResult propagates and the "find"
    // event below is not dispatched.
    listener?.onFindResult?.invoke(result)
    safeDispatch(
      "find",
      _uO(
        "keyword" to result.keyword,
        "page" to result.page,
        "index" to result.index,
        "total" to result.total,
        "done" to result.done
      )
    )
  }

  open fun open(path: String, initialPage: Number) {
    val h = helper ?: run {
      emitError("PDF 视图未初始化")
      return
    }
    var p = path.trim()
    if (p.indexOf("file://") == 0) {
      p = p.substring(7)
    }
    if (p.isEmpty()) {
      emitError("PDF 路径为空")
      return
    }
    filePath = p
    // Reset so the new file's ready callback emits "opened" again; bookmarks are cleared here
    // without a bookmarks event.
    readySent = false
    bookmarks = UTSArray()
    bookmarksJson = "[]"
    // Examples: 4.9 floors to 4, while 0 or -3.7 floor below 1 and become 1.
    var start: Number = Math.floor(initialPage)
    if (start < 1) {
      start = 1
    }
    val result = h.openPath(p, start.toInt())
    // openPath returns 1 on success; any other value is reported through the helper's last error
    // message.
    if (result != 1) {
      emitError("" + h.lastErrorMessage())
    }
  }

  open fun goPage(page: Number) {
    val h = helper ?: return
    // Only floored here; range limits are left to the helper.
    val p = Math.floor(page)
    h.goToPage(p.toInt())
  }

  /** [ratio] 限制在 0…1 后滚动。 */
  open fun scrollToRatio(ratio: Number) {
    if (helper == null) return
    val r = when {
      ratio.toDouble() < 0.0 -> 0.0
      ratio.toDouble() > 1.0 -> 1.0
      else -> ratio.toDouble()
    }
    helper?.scrollToRatio(r)
  }

  /** 忽略标题，直接按页码跳转。 */
  open fun goBookmark(_title: String, page: Number) {
    goPage(page)
  }

  open fun goDest(dest: UTSJSONObject) {
    // Examples: {page:0,pageIndex:3} goes to 3, {} uses the pageIndex default of 1, and
    // {page:-2,pageIndex:-1} falls back to 1.
    var p: Number = dest.getNumber("page", 0)
    if (p <= 0) {
      p = dest.getNumber("pageIndex", 1)
    }
    goPage(Math.floor(if (p <= 0) 1 else p))
  }

  open fun zoomBy(delta: Number) {
    helper?.zoomByDelta(delta.toDouble())
  }

  open fun setScale(scale: Number) {
    helper?.setScaleValue(scale.toDouble())
  }

  open fun rotatePage() {
    helper?.rotateAllPagesBy90()
  }

  open fun getState(): PdfViewerState {
    // Live helper values replace the cache; scrollRatio is 0 without a helper.
    helper?.let {
      page = it.currentPage()
      pageCount = it.currentPageCount()
      scale = it.currentScale()
    }
    val scrollRatio: Number = helper?.currentScrollRatio() ?: 0
    return PdfViewerState(
      page = page,
      pageCount = pageCount,
      scale = scale,
      scrollRatio = scrollRatio
    )
  }

  open fun getBookmarks(): UTSArray<PdfBookmarkItem> {
    return bookmarks
  }

  open fun find(keyword: String) {
    val h = helper
    if (h == null) {
      // Without a helper, a done result with index -1 and total 0 is emitted so callers still get
      // a final answer.
      onNativeFind(keyword, 0, -1, 0, true)
      return
    }
    h.findKeyword(keyword)
  }

  open fun findNext() {
    val h = helper
    if (h == null) {
      onNativeFind("", 0, -1, 0, true)
      return
    }
    h.findNextHit()
  }

  open fun findPrev() {
    val h = helper
    if (h == null) {
      onNativeFind("", 0, -1, 0, true)
      return
    }
    h.findPrevHit()
  }

  open fun clearFind() {
    val h = helper
    if (h == null) {
      onNativeFind("", 0, -1, 0, true)
      return
    }
    h.clearFindHits()
  }

  open fun emitError(message: String) {
    if (destroyed) return
    safeDispatch("error", _uO("message" to message))
    try {
      listener?.onError?.invoke(message)
    } catch (_: Throwable) {}
  }

  private fun emitState() {
    if (destroyed) return
    val state = getState()
    listener?.onState?.invoke(state)
    safeDispatch("state", stateToJson(state))
  }

  private fun emitBookmarks() {
    if (destroyed) return
    val json = bookmarksJson
    listener?.onBookmarksJson?.invoke(json)
    safeDispatch("bookmarks", _uO("itemsJson" to json))
  }

  /**
   * Dispatch errors are swallowed so native callbacks do not throw through here.
   */
  private fun safeDispatch(name: String, detail: UTSJSONObject) {
    if (destroyed) return
    try {
      element.dispatchEvent(UniNativeViewEvent(name, detail))
    } catch (_: Throwable) {}
  }

  /** 解析书签 JSON 数组；出错时返回已解析的部分。 */
  private fun parseBookmarksJson(json: String): UTSArray<PdfBookmarkItem> {
    val list = UTSArray<PdfBookmarkItem>()
    val s = json.trim()
    if (s == "" || s == "[]") return list
    val first = s.charAt(0)
    val last = s.charAt(s.length - 1)
    // This shape check runs before JSON.parse; anything not wrapped in brackets yields an empty
    // list.
    if (first != "[" || last != "]") return list
    try {
      val parsed = JSON.parse(s)
      if (parsed != null && UTSArray.isArray(parsed)) {
        val arr = parsed as UTSArray<*>
        var i: Number = 0
        while (i < arr.length) {
          // A non-object element makes this cast throw; the outer catch absorbs it and returns the
          // items already pushed.
          val item = arr[i] as UTSJSONObject
          if (item == null) {
            i++
            continue
          }
          val rawPage = item["page"]
          val rawLevel = item["level"]
          val rawId = item["id"]
          val rawTitle = item["title"]
          // Values go through a string and parseFloat, so "3" and 3 both give 3, while "abc" or 0
          // keep the default of 1; both numbers are floored on push, e.g. 2.7 becomes page 2.
          var pageNum: Number = 1.0
          if (rawPage != null) {
            val v = parseFloat("" + rawPage.toString_number_nullable(10))
            if (!isNaN(v) && v >= 1) {
              pageNum = v
            }
          }
          var levelNum: Number = 0.0
          if (rawLevel != null) {
            val v = parseFloat("" + rawLevel.toString_number_nullable(10))
            if (!isNaN(v) && v >= 0) {
              levelNum = v
            }
          }
          // A missing id becomes "bm-" plus the array index, e.g. the third item gets "bm-2".
          val id = if (rawId != null) "" + rawId.toString_number_nullable(10) else "bm-" + i.toString(10)
          val title = if (rawTitle != null) "" + rawTitle.toString_number_nullable(10) else ""
          // The remaining fields get fixed values: fitMode 0; left, top, right, bottom and zoom
          // -1; pageWidth and pageHeight 0.
          list.push(
            PdfBookmarkItem(
              id, title,
              Math.floor(pageNum), Math.floor(levelNum),
              0, -1, -1, -1, -1, -1, 0, 0
            )
          )
          i++
        }
      }
    } catch (_: Throwable) {}
    return list
  }

  private fun stateToJson(st: PdfViewerState): UTSJSONObject {
    return _uO(
      "page" to st.page,
      "pageCount" to st.pageCount,
      "scale" to st.scale,
      "scrollRatio" to st.scrollRatio
    )
  }

  open fun destroy() {
    // A repeated destroy only unregisters from the leak helper again.
    if (destroyed) {
      try {
        AimcbdPdfViewerLeakHelper.unregister(this)
      } catch (_: Throwable) {}
      return
    }
    // Set first so the destroyed guards in the onNative* methods ignore any callback that arrives
    // during teardown.
    destroyed = true
    if (helper != null) {
      try {
        // Both calls share one try, so if clearing the callbacks throws, destroyHelper is skipped.
        helper?.setCallbacks(null)
        helper?.destroyHelper()
      } catch (_: Throwable) {}
    }
    helper = null
    callbacks = null
    listener = null
    bookmarks = UTSArray()
    bookmarksJson = "[]"
    readySent = false
    try {
      AimcbdPdfViewerLeakHelper.unregister(this)
    } catch (_: Throwable) {}
  }
}
