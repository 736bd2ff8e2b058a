/*
 * Forwards text updates addressed by app id, page id and element id to that page's text layout
 * manager. It finds the page by app and then by page id, and it logs and drops the update when
 * either lookup fails. Removing a value writes an empty string rather than deleting anything.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.ElementStyleApplier
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.utils.UniLog

object TextTransferManager {

  @JvmStatic
  fun findPage(appid: Int, pageId: Int): UniPageImpl2? {
    val app = HostEngine.findAppById(appid)
    // A missing app, a missing page id, or a page of another type all end up as null here.
    val page = app?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2
    if (page == null) {
      UniLog.e("TextTransferManager", "page not found, app=$appid page=$pageId")
    }
    return page
  }

  fun updateTextValue(appid: Int, pageId: Int, eleId: Int, value: String) {
    val page = findPage(appid, pageId) ?: return
    (page.textLayoutManager.value as ElementStyleApplier).applyText(eleId, value, false)
  }

  fun updateTextMaxLines(appid: Int, pageId: Int, eleId: Int, maxLines: Int) {
    val page = findPage(appid, pageId) ?: return
    (page.textLayoutManager.value as ElementStyleApplier).applyMaxLines(eleId, maxLines, false)
  }

  fun removeTextValue(appid: Int, pageId: Int, eleId: Int) {
    val page = findPage(appid, pageId) ?: return
    (page.textLayoutManager.value as ElementStyleApplier).applyText(eleId, "", false)
  }
}
