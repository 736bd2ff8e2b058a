/*
 * Contract for a running app: its identity, context and config, its page stack, bitmap loading,
 * event listeners and routing control. Page lookups return null when nothing matches. Each add
 * listener method returns a UniCallbackWrapper that is the handle the matching remove method
 * takes. pauseRoute and resumeRoute form a pair.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

/** A running uni-app x application: its pages, events and resources. */
interface UniApp {
    val id: Int
    val context: Context
    val isJSEngine: Boolean
    val appStartDuration: Long
    val redirectInfo: Map<String, Any?>

    fun getAppIdStr(): String
    fun getAppConfig(): AppConfig
    fun getTopPage(): UniPage?
    fun getAllPages(): List<UniPage>
    fun findPageById(pageId: Int): UniPage?
    fun createPage(pageId: Int, path: String, options: Map<String, Any?>): UniPage
    fun createDialogPage(pageId: Int, path: String, options: Map<String, Any?>, parentPage: UniPage?): UniPage
    fun loadBitmap(url: String, width: Int, height: Int, callback: BitmapListener?): ImageLoaderAdapter.RequestHandle?
    fun addAppEventListener(eventName: String, callback: (UniEvent) -> Unit): UniCallbackWrapper
    fun removeAppEventListener(id: UniCallbackWrapper)
    fun addKeyEventListener(eventType: String, callback: (UniKeyEvent) -> Unit): UniCallbackWrapper
    fun removeKeyEventListener(id: UniCallbackWrapper)
    fun pauseRoute()
    fun resumeRoute()
    fun quit()
}
