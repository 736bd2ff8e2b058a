/*
 * Declares the page contract the runtime works against: creating elements, native views and text
 * layouts, and looking them up by id. It also covers page, touch, layout and render listeners,
 * dialog pages, fonts, layout, rendering, and page geometry and style. Each listener registration
 * returns a handle, either a UniCallbackWrapper or a Number id, which the matching remove or off
 * method takes. Counter ids for elements, text layouts and native views are exposed alongside
 * methods that increase the latter two. Only $getSystemDialogPages, and the property built on it,
 * have bodies here.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.graphics.Typeface
import android.view.ViewGroup
import io.dcloud.uniappxv.vue.vapor.UniText
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.log.LogSelfV2

interface UniPage : LogSelfV2 {
    fun close(options: Map<String, Any?>, callback: (() -> Unit)? = null)

    /**
     * Page kind constants, kept as plain Ints like the return type of getType.
     */
    object Type {
        const val DEFAULT = 1;
        const val DIALOG = 2;
        const val TAB_BAR = 3;
    }
    fun addOnDestroyListener(listener: () -> Unit): Unit
    fun defineStyleVariable(key: String, value: String): Unit
    /**
     * The returned wrapper is the handle that removeEventListener takes to unregister this
     * callback.
     */
    fun addPageEventListener(type: String, callback: (UniPageEvent) -> Unit): UniCallbackWrapper
    fun dispatchPageEvent(data: UniPageEvent)
    fun findNativeView(viewId: Int): UniNativeBaseView?
    fun destroyNativeViewForElement(elementId: Int, nativeView: UniNativeBaseView): Boolean
    /**
     * Called without an argument, the text node starts with empty text.
     */
    fun createTextNode(text: String = ""): UniText
    fun markElementDirty(elementId: Int): Unit
    fun markLayoutPending(textLayout: UniTextLayout): Unit
    fun clearPendingLayout(textLayout: UniTextLayout): Unit
    fun startRender()
    fun loadFontFace(options: NativeLoadFontFaceOptions): Unit
    fun waitNativeRender(callback: () -> Unit)
    fun increaseNativeViewCounter(count: Number): Unit
    fun increaseTextLayoutCounter(count: Number): Unit
    /**
     * By default the activity is not shown; options may be null and the completion callback is
     * optional.
     */
    fun show(showActivity: Boolean = false, options: Map<String, Any?>?, callback: (() -> Unit)? = null)
    fun removeEventListener(callbackWrapper: UniCallbackWrapper): Unit
    fun createImageElement(flatten: Boolean = false): UniImageElement;
    fun createStickyHeaderElement(): UniStickyHeaderElement
    fun createViewElement(flatten: Boolean = false): UniViewElement;
    fun createScrollViewElement(): UniScrollViewElement;
    fun createTextElement(flatten: Boolean = false): UniTextElement;
    fun createStickySectionElement(): UniStickySectionElement
    fun createNestedScrollHeaderElement(): UniNestedScrollHeaderElement
    fun createNestedScrollBodyElement(): UniNestedScrollBodyElement
    fun createCustomNativeElement(name: String, flatten: Boolean): UniElement
    fun createNativeScrollView(options: UniNativeScrollViewOptions): UniNativeScrollView
    fun createNativeRichTextNativeView(): UniNativeRichTextNativeView
    fun createNativeViewElement(): UniNativeViewElement
    fun createRichTextNativeElement(): UniRichTextNativeElement
    fun createComment(data: String): UniCommentElement
    fun querySelector(selector: String): UniElement?
    fun querySelectorAll(selector: String): UTSArray<UniElement>
    fun <T> getAndroidView(): T
    fun exitFullscreen(options: ExitFullscreenOptions? = null)

    /**
     * Each off method takes the Number id returned by the matching on method.
     */
    fun offLayoutChange(id: Number): Unit;
    fun offRenderChange(id: Number): Unit;
    fun onLayoutChange(callback: (timingInfo: UniPagePerformanceTiming) -> Unit): Number;

    fun onRenderChange(callback: (timingInfo: UniPagePerformanceRenderTiming) -> Unit): Number;

    /**
     * Touch listeners use the same id scheme: pass the returned Number to offTouchEnd or
     * offTouchStart.
     */
    fun onTouchEnd(callback: (event: UniTouchEvent) -> Unit): Number
    fun onTouchStart(callback: (event: UniTouchEvent) -> Unit): Number
    fun offTouchStart(id: Number): Unit
    fun offTouchEnd(id: Number): Unit
    fun applyPendingBindings(): Unit
    fun getElementById(id: String): UniElement
    fun getNodeById(id: Number): UniElement
    /**
     * Pairs with unregisterElementId. getElementById looks elements up by this string id, while
     * getNodeById and findElementByElementId take numeric ids.
     */
    fun registerElementId(id: String, element: UniElement): Unit
    fun unregisterElementId(id: String): Unit
    fun findElementByElementId(elementId: Int): UniElement?
    fun getTextLayoutById(id: Int): UniTextLayout?
    fun createTextLayout(id: Int? = null): UniTextLayout
    fun createNativeView(): UniNativeView;
    fun createNativeView(flatten: Boolean): UniNativeView;
    fun createNativeStickyHeaderView(): UniNativeStickyHeaderView;
    fun createNativeTextView(): UniNativeTextView;
    fun createNativeTextView(flatten: Boolean): UniNativeTextView;
    fun createNativeImageView(): UniNativeImageView;
    fun createNativeImageView(flatten: Boolean): UniNativeImageView;
    fun createNativeCustomView(): UniNativeCustomView;
    fun viewToTempFilePath(options: ViewToTempFilePathOptions)
    fun takeSnapshot(options: TakeSnapshotOptions)
    fun setDialogPage(dialogPage: UniDialogPage): Unit;
    fun removeDialogPage(dialogPage: UniDialogPage): Unit;
    /**
     * By default this returns a new empty array on every call.
     */
    fun `$getSystemDialogPages`(): UTSArray<UniDialogPage> {
        return UTSArray()
    }
    /**
     * Recomputed on each read by calling $getSystemDialogPages, so it reflects any override and is
     * never cached.
     */
    val systemDialogPages: UTSArray<UniDialogPage> get() = `$getSystemDialogPages`()
    val dialogPages: UTSArray<UniDialogPage>
    fun getFullscreenElement(): UniElement
    fun getPageBody(): UniPageBody;
    fun getFontsMap(): kotlin.collections.Map<String, Typeface>
    /**
     * The layout callback is optional and defaults to null.
     */
    fun calculateLayout(callback: LayoutCallback? = null): Unit
    fun getElementCounterId(): Int
    fun getTextLayoutCounterId(): Int;
    fun getNativeViewCounterId(): Int;
    val appId: Int
    val parentPage: UniPage?
    fun getAndroidActivity(): Activity;
    fun getContentView(): ViewGroup;
    fun getBodyElement(): UniBodyElement;
    fun getHTMLElement(): Any?
    val pageId: Int
    fun getType(): Int;
    var tabBarBackgroundColor: Int
    fun getSafeAreaInsets(): UniSafeAreaInsets
    fun getHeight(): Number
    fun setHeight(value: Number)
    fun getPageUrl(): String;
    fun getWidth(): Number
    fun setWidth(value: Number)
    var statusBarHeight: Number
    fun getPageStyle(): UTSJSONObject
    fun setPageStyle(style: UTSJSONObject)
    var route: String
    var _vm: Any?
    val __nativeValue: String
    var _options: Any?
    fun getIOSView(): Any?
    var isRecycling: Boolean
}
