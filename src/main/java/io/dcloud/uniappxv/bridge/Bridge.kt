/*
 * Connects the Kotlin host to the native library "uniappx". It loads the library, declares the JNI
 * entry points for app and page lifecycle, style updates, queries and layout state, and answers
 * measurement requests. It schedules JS animation frames, JS timers and page transition frames on
 * the main looper, keeping one pending entry per key in shared concurrent maps. Layout and
 * text-children buffers are decoded into per-element records on the calling thread. Layout records
 * are then applied later through the page's layout render queue.
 */
package io.dcloud.uniappxv.bridge

import android.content.res.AssetManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.runtime.cancelAnimationFrame
import io.dcloud.uniapp.runtime.requestAnimationFrame
import io.dcloud.uniappxv.FloatRect
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.NativeNodeBase
import io.dcloud.uniappxv.ScrollableView2
import io.dcloud.uniappxv.Task
import io.dcloud.uniappxv.TextLayoutImpl
import io.dcloud.uniappxv.UniNativeLayout
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * The singleton's fields and native registration are shared by every app and page; each map keys
 * its entries by app id, alone or packed with a second id.
 */
object Bridge {
    /**
     * Every JS timer runnable is posted to and removed from this main-looper handler, so timer
     * callbacks run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Key packs the app id into the high 32 bits and the timer id into the low 32. The value is
     * the runnable currently posted, so a reschedule or cancel can remove it from the handler.
     */
    val jsTimerRunnables = java.util.concurrent.ConcurrentHashMap<Long, Runnable>()
    /**
     * Holds at most one pending animation frame handle per app id, as returned by
     * requestAnimationFrame; an entry exists only while a frame is outstanding.
     */
    val animationFrameHandles = java.util.concurrent.ConcurrentHashMap<Int, Number>()
    /**
     * Same role as the app frame map, but keyed by app id and page id packed into one Long, so
     * each page has at most one pending transition frame.
     */
    val transitionFrameHandles = java.util.concurrent.ConcurrentHashMap<Long, Number>()

    /**
     * Runs once, on first access to the object. A failed library load is only logged, so any later
     * external call then fails with UnsatisfiedLinkError.
     */
    init {
        AtomicBoolean(false)
        try { System.loadLibrary("uniappx") } catch (e: UnsatisfiedLinkError) { UniLog.e("Bridge", "Failed to load native library 'uniappx': ${e.message}") }
    }
    external fun initBridge(scaleFactor: Float, assetManager: AssetManager, cachePath: String, isDebug: Boolean, isFlattenSupported: Boolean)
    external fun setV8InspectorEnabled(enabled: Boolean)
    external fun createApp(id: Int, appRootPath: String, isJsEngine: Boolean, isStaticRenderMode: Boolean, themeMode: Int): Boolean
    external fun destroyApp(id: Int)
    /**
     * Destroy an app so that it can be restarted.
     *
     * @param id App id to destroy.
     * @param requestId Id of the restart request.
     */
    external fun destroyAppForRestart(id: Int, requestId: Long)
    external fun onJSAnimationFrame(appid: Int, frameTimeMillis: Double)
    external fun onJSTimerFired(appid: Int, timerId: Int)
    external fun onNativeTransitionFrame(appid: Int, pageId: Int, frameTimeMillis: Double)
    /**
     * Coalesces requests so at most one frame is outstanding per app; calls made while one is
     * pending return at once. The callback removes the map entry before calling into native code,
     * so a new frame can be requested from inside onJSAnimationFrame. The AtomicReference lets the
     * callback compare the stored handle with its own request.
     */
    fun scheduleJSAnimationFrame(appid: Int) {
        if (animationFrameHandles.containsKey(appid)) return
        val handle = AtomicReference<Number?>()
        handle.set(-1)
        handle.set(requestAnimationFrame { time ->
            val current = animationFrameHandles.remove(appid) ?: return@requestAnimationFrame
            // The callback forwards the frame only when the handle stored for this app is the one
            // this request produced.
            if (current.toInt() != handle.get()!!.toInt()) return@requestAnimationFrame
            onJSAnimationFrame(appid, time.toDouble())
        })
        // Another thread may have inserted a handle between the containsKey check and here. In
        // that case putIfAbsent keeps the existing entry and this request is cancelled, so two
        // frames never run for one app.
        val previous = animationFrameHandles.putIfAbsent(appid, handle.get()!!)
        if (previous != null) cancelAnimationFrame(handle.get()!!)
    }

    fun scheduleJSTimer(appid: Int, timerId: Int, delayMillis: Long, repeat: Boolean) {
        // The mask stops sign extension of a negative timer id from overwriting the app bits.
        // Example: appid 3, timerId -1 gives 0x3_FFFFFFFF rather than -1.
        val key = (appid.toLong() shl 32) or (timerId.toLong() and 0xffffffffL)
        // Negative delays clamp to 0, so the runnable is posted for the next loop pass instead of
        // being passed a negative delay.
        val delay = delayMillis.coerceAtLeast(0L)
        val timer = BridgeScheduleJSTimerRunnableClosure(key, repeat, appid, timerId, delay)
        // put returns any runnable already stored under this key. Removing it from the handler
        // makes rescheduling the same timer id replace the old post instead of running both.
        jsTimerRunnables.put(key, timer)?.let { mainHandler.removeCallbacks(it) }
        mainHandler.postDelayed(timer, delay)
    }

    /**
     * Uses the same key packing as scheduleJSTimer. An unknown or already cancelled timer id is a
     * no-op.
     */
    fun cancelJSTimer(appid: Int, timerId: Int) {
        val key = (appid.toLong() shl 32) or (timerId.toLong() and 0xffffffffL)
        jsTimerRunnables.remove(key)?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Removes every timer whose key's high 32 bits equal appid. Iteration over the concurrent map
     * is weakly consistent, so a timer added during the loop may or may not be removed.
     */
    fun cancelJSTimersForApp(appid: Int) {
        val iterator = jsTimerRunnables.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // ushr recovers the app id without sign extension. Example: key 0x3_FFFFFFFF gives 3.
            if ((entry.key ushr 32).toInt() == appid) {
                mainHandler.removeCallbacks(entry.value)
                iterator.remove()
            }
        }
    }

    /**
     * Uses the same coalescing and race handling as scheduleJSAnimationFrame, but per page. The
     * key is packed from appid and pageId the way timer keys are.
     */
    fun scheduleNativeTransitionFrame(appid: Int, pageId: Int) {
        val key = (appid.toLong() shl 32) or (pageId.toLong() and 0xffffffffL)
        if (transitionFrameHandles.containsKey(key)) return
        val handle = AtomicReference<Number?>()
        handle.set(-1)
        handle.set(requestAnimationFrame { time ->
            val current = transitionFrameHandles.remove(key) ?: return@requestAnimationFrame
            if (current.toInt() != handle.get()!!.toInt()) return@requestAnimationFrame
            onNativeTransitionFrame(appid, pageId, time.toDouble())
        })
        val previous = transitionFrameHandles.putIfAbsent(key, handle.get()!!)
        if (previous != null) cancelAnimationFrame(handle.get()!!)
    }
    external fun createPage(appid: Int, id: Int)
    external fun destroyPage(appid: Int, id: Int)
    external fun pageLayout(appid: Int, id: Int, width: Float, height: Float)
    external fun pageGetInstanceId(appid: Int, id: Int): Long

    external fun pageHasPendingCSSAnimations(appid: Int, id: Int): Boolean
    /**
     * Check whether the page has render tasks waiting for the drain loop.
     *
     * @param appid Application instance id.
     * @param id Page instance id.
     * @return True when queued render tasks are pending.
     */
    external fun pageHasQueuedRenderTasks(appid: Int, id: Int): Boolean

    external fun pageDrainQueuedRenderTasks(appid: Int, id: Int)

    external fun pageConsumePendingCSSAnimations(appid: Int, id: Int): Boolean

    external fun pageNotifyRenderComplete(appid: Int, id: Int)

    external fun pageUpdateCSSAnimationNativeViewReady(appid: Int, id: Int, pageInstanceId: Long, elementId: Int, ready: Boolean)

    external fun pageHasPendingVarStyle(appid: Int, id: Int): Boolean

    external fun pageConsumePendingVarStyle(appid: Int, id: Int): Boolean

    external fun setAppTheme(id: Int, themeMode: Int)

    external fun 
    pageIsNeedLayout(appid:Int, id:Int) :Boolean;
    external fun backupAndUpdateElementStyle(ptr: Long)
    external fun restoreElementStyle(ptr: Long)
    external fun updateElementStylesFromPtr(ptr: Long, keys: IntArray, values: Array<String>)
    external fun updateElementStyleFromPtr(ptr: Long, key: Int, value: String)
    external fun updateElementIntegerStylesFromPtr(ptr: Long, keys: IntArray, values: IntArray)
    external fun updateElementDisplayFromPtr(ptr: Long, display: Int)
    external fun updateElementPositionFromPtr(ptr: Long, position: Int)
    external fun updateElementBorderWidthFromPtr(ptr: Long, width: String)
    external fun updateElementBorderLeftWidthFromPtr(ptr: Long, width: String)
    external fun updateElementBorderRightWidthFromPtr(ptr: Long, width: String)
    external fun updateElementBorderTopWidthFromPtr(ptr: Long, width: String)
    external fun updateElementBorderBottomWidthFromPtr(ptr: Long, width: String)
    external fun getElementStyleString(appid: Int, pageId: Int, eleId: Int, key: Int): String?
    // 只返回元素的第一个，通过id样式获取元素
    external fun getElementIdById(appid: Int, pageId: Int, id: String): Int
    external fun querySelectorFromPtr(ptr: Long, selector: String): Int
    external fun querySelectorAllFromPtr(ptr: Long, selector: String): IntArray

    external fun getElementStyleStringFromPtr(ptr: Long, key: Int): String

    external fun updateElementStyleWidth(appid: Int, pageId: Int, eleId: Int, width:Float):Boolean

    external fun updateElementStyleHeight(appid: Int, pageId: Int, eleId: Int, height:Float):Boolean

    external fun updateElementShouldCallbackMeasure(appid: Int, pageId: Int, eleId: Int, shouldCallback:Boolean)

    external fun getElementPtr(appid:Int, pageId:Int, eleId:Int):Long

    external fun setElementDirty(appid:Int, pageId:Int, eleId:Int)

    external fun setElementsDirty(appId:Int, pageId:Int, elementIds:IntArray)

    external fun getCurrentTimeMicroseconds():Long
    external fun createTestPage(appid: Int, id: Int, width: Float, height: Float)


    fun updateElementLongAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Long) = ElementAttributeManager.updateElementLongAttribute(appid, pageId, eleId, key, value)
    fun updateElementIntAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Int) = ElementAttributeManager.updateElementIntAttribute(appid, pageId, eleId, key, value)
    fun updateElementFloatAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Float) = ElementAttributeManager.updateElementFloatAttribute(appid, pageId, eleId, key, value)
    fun updateElementStringAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: String) = ElementAttributeManager.updateElementStringAttribute(appid, pageId, eleId, key, value)
    fun updateElementBooleanAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Boolean) = ElementAttributeManager.updateElementBooleanAttribute(appid, pageId, eleId, key, value)
    fun removeElementStringAttribute(appid: Int, pageId: Int, eleId: Int, key: String) = ElementAttributeManager.removeElementStringAttribute(appid, pageId, eleId, key)

    fun updateTextValue(appid: Int, pageId: Int, eleId: Int, value: String) = TextTransferManager.updateTextValue(appid, pageId, eleId, value)
    fun updateTextMaxLines(appid: Int, pageId: Int, eleId: Int, maxLines: Int) = TextTransferManager.updateTextMaxLines(appid, pageId, eleId, maxLines)
    fun removeTextValue(appid: Int, pageId: Int, eleId: Int) = TextTransferManager.removeTextValue(appid, pageId, eleId)


    external fun pageGetProfileInfo(appid: Int, id: Int): PageProfileInfo?


    fun onSyncTextChildrenTree(appid: Int, pageId: Int, data: java.nio.ByteBuffer) {
        // Parses little-endian int records of the form [textNodeId, count, count child ids],
        // stopping at a textNodeId of -1. Example: ints 7, 2, 10, 11, -1 call syncTextChildren(7,
        // [10, 11]). A missing page, or one that is not UniPageImpl2, ignores the whole buffer.
        // order() changes the byte order of data itself.
        val page = HostEngine.findAppById(appid)?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2 ?: return
        val buf = data.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        while (buf.hasRemaining()) {
            val textNodeId = buf.get()
            if (textNodeId == -1) break
            if (!buf.hasRemaining()) break
            val count = buf.get()
            // A negative count or truncated record ends parsing. Records already passed to
            // syncTextChildren stay applied.
            if (count < 0 || buf.remaining() < count) break
            val childIds = IntArray(count)
            buf.get(childIds)
            page.textLayoutManager.value.syncTextChildren(textNodeId, childIds)
        }
    }
    /**
     * Returns bit flags. Bit 1 is set when the element has a native view, bit 2 when that view
     * also has a host view, and bit 4 when it is a NativeNodeBase with a cached layout. Example: a
     * host view plus a cached layout gives 7. A view without a host view that is not a
     * NativeNodeBase gives 1. A missing element or view gives 0.
     */
    fun getElementRenderReadyFlags(appid: Int, pageId: Int, eleId: Int): Int {
        val element = HostEngine.findAppById(appid)?.pageManager?.pagesById?.get(pageId)?.elementManager?.value?.findElement(eleId) ?: return 0
        val view = element.nativeView ?: return 0
        val photoReady = if (view.getHostView() != null) 1 or 2 else 1
        val textReady = if ((view as? NativeNodeBase)?.cachedLayout != null) 4 else 0
        return photoReady or textReady
    }
    /**
     * Resolves src through the current app's URI rewriter and asks its bitmap loader for the size,
     * combining width and height into one Long with FlexOutput.make. Returns 0 for an empty src,
     * no current app, an unresolved URI or an unknown size.
     */
    fun getImageOriginalSize(src: String): Long {
        if (src.isEmpty()) return 0L
        val app = HostEngine.getCurrentApp()
        val uri = app?.uriRewriter?.resolveUri(Uri.parse(src))
        val size = if (uri != null) app?.bitmapLoader?.getImageSize(uri.toString()) else null
        return size?.let { FlexOutput.make(it.first.toFloat(), it.second.toFloat()) } ?: 0L
    }
    /**
     * Only a UniNativeViewElementImpl with a callback is measured. Any other case returns the
     * given width and height unchanged, whatever the modes are.
     */
    fun measureElement(appid: Int, pageId: Int, eleId: Int, width: Float, widthMode: Int, height: Float, heightMode: Int): Long {
        val element = HostEngine.findAppById(appid)?.pageManager?.pagesById?.get(pageId)?.elementManager?.value?.findElement(eleId)
        val layoutSize = (element as? UniNativeViewElementImpl)?.callback?.invoke(
            io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification(
                width,
                UniNativeMeasureMode.fromInt(widthMode),
                height,
                UniNativeMeasureMode.fromInt(heightMode)
            )
        )
        return if (layoutSize != null) FlexOutput.make(layoutSize.width, layoutSize.height) else FlexOutput.make(width, height)
    }
    /**
     * Builds a native text layout for the given width and width mode; the height mode is used only
     * in the fallback. Missing pages or text layouts also return the input size unchanged.
     */
    fun measureTextElement(appid: Int, pageId: Int, eleId: Int, width: Float, widthMode: Int, height: Float, heightMode: Int): Long {
        val widthMeasureMode = UniNativeMeasureMode.fromInt(widthMode)
        val heightMeasureMode = UniNativeMeasureMode.fromInt(heightMode)
        val page = HostEngine.findAppById(appid)?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2 ?: return FlexOutput.make(width, height)
        val textLayout = page.getTextLayoutById(eleId) ?: return FlexOutput.make(width, height)
        val layout = textLayout.createNativeLayout(width, widthMeasureMode)
        val textLayoutImpl = textLayout as? TextLayoutImpl
        // The ready flag is cleared before the task is queued, so one measurement queues a single
        // attach task. Later passes queue none until the flag is set again.
        if (textLayoutImpl != null && textLayoutImpl.layoutReady) {
            textLayoutImpl.layoutReady = false
            page.renderQueues.value.textLayoutQueue.value.add(Task {
                setTextLayoutForElement(page, eleId, textLayoutImpl)
            })
        }
        return if (layout != null) {
            FlexOutput.make(layout.width.toFloat(), layout.height.toFloat())
        } else {
            // With no layout, a dimension keeps its given size only under Exactly and is otherwise
            // 0. Example: width 100 Exactly and height 50 in another mode give (100, 0).
            FlexOutput.make(
                if (widthMeasureMode == UniNativeMeasureMode.Exactly) width else 0f,
                if (heightMeasureMode == UniNativeMeasureMode.Exactly) height else 0f
            )
        }
    }

    /**
     * Runs later from the text layout queue. By then the element may be gone, in which case
     * nothing happens; elements that are not UniTextElementImpl are ignored.
     */
    private fun setTextLayoutForElement(
        page: UniPageImpl2,
        eleId: Int,
        textLayout: UniTextLayout
    ) {
        val element = page.elementManager.value.findElement(eleId) ?: return
        if (element is UniTextElementImpl) {
            element.setTextLayout(textLayout)
        }
    }


    /**
     * Each record starts with a header int. Its low 24 bits are the element id, and flag bits mark
     * optional sections: 0x04000000 layout size, 0x01000000 border, 0x02000000 padding, 0x08000000
     * scroll content. Sections are read in that fixed order: 4 ints, then 4, 4 and 2 float bit
     * patterns. Example: header 0x05000012 is element 18 and is followed by a layout size, then a
     * border, 9 ints in all.
     */
    fun onUpdateLayout(appid: Int, pageId: Int, layout: java.nio.ByteBuffer) {
        val app = HostEngine.findAppById(appid)
        val startTime = System.currentTimeMillis()

        val page = app?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2 ?: return
        val layoutUpdates = ArrayList<NativeLayoutUpdate>()
        val dataBuffer = layout.order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val buffer = dataBuffer.asIntBuffer()

        while (buffer.hasRemaining()) {
            val elemenIdWithFlag = buffer.get()
            // A header that is exactly 0xffff ends the buffer; records after it are not read.
            if (elemenIdWithFlag == 0xffff) {
                break
            }
            val elementId = elemenIdWithFlag and 0x00ffffff
            val hasLayoutSize = (elemenIdWithFlag and 0x04000000) != 0
            val hasBorder = (elemenIdWithFlag and 0x01000000) != 0
            val hasPadding = (elemenIdWithFlag and 0x02000000) != 0
            val hasScrollContentSize = (elemenIdWithFlag and 0x08000000) != 0
            val layoutSize = if(hasLayoutSize) UniNativeLayout(
                buffer.get(),
                buffer.get(),
                buffer.get(),
                buffer.get()
            ) else null

            val borderWidths = if(hasBorder) FloatRect(
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
            ) else null

            val padding = if(hasPadding) FloatRect(
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
                java.lang.Float.intBitsToFloat(buffer.get()),
            ) else null

            val scrollContentLayout = if (hasScrollContentSize) {
                val width = java.lang.Float.intBitsToFloat(buffer.get())
                val height = java.lang.Float.intBitsToFloat(buffer.get())
                // Scroll content floats are rounded and placed at origin 0,0. Example: 320.6 by
                // 1200.4 becomes 321 by 1200.
                UniNativeLayout(0, 0, width.roundToInt(), height.roundToInt())
            } else {
                null
            }

            // The text layout width is updated during decoding on the calling thread, not in the
            // deferred task.
            syncTextLayoutWidth(
                page.getTextLayoutById(elementId),
                layoutSize,
                borderWidths,
                padding
            )

            val layoutUpdate = NativeLayoutUpdate(
                elementId,
                layoutSize,
                borderWidths,
                padding,
                scrollContentLayout
            )

            layoutUpdates.add(layoutUpdate)
        }

        // An empty buffer queues nothing. Otherwise the whole decoded list is applied later as one
        // task.
        if(layoutUpdates.isNotEmpty()) {
            // 放到layout队列中延后处理
            page.renderQueues.value.layoutQueue.value.add(Task {
                applyLayoutUpdates(page, layoutUpdates)
            })
        }
        // The logged time covers decoding only, since applying the updates is deferred to the
        // queue.
        UniLog.i("test", "onUpdateLayout time:" + (System.currentTimeMillis() - startTime) + " pageId:" + pageId + " " + Thread.currentThread().name)
    }

    /**
     * For each record with a native view, applies border, then padding, then layout size. For a
     * UniNativeScrollViewImpl carrying a scroll content size, it sets that size and skips the
     * element update. Every other record sets the element's uniNativeLayout, even to null when the
     * record had no layout size, and even when no native view exists.
     */
    private fun applyLayoutUpdates(
        page: UniPageImpl2,
        layoutUpdates: ArrayList<NativeLayoutUpdate>
    ) {
        for(nativeLayoutUpdate in layoutUpdates) {
            val nativeNodeBase = page.nativeViewManager.value.getView(nativeLayoutUpdate.elementId)
            if(nativeNodeBase != null) {
                nativeLayoutUpdate.borderWidths?.run { nativeNodeBase.borderWidth(this) }
                nativeLayoutUpdate.padding?.run { nativeNodeBase.padding(this)}
                nativeLayoutUpdate.layoutSize?.run { nativeNodeBase.layout(this)}
                val scrollContentLayoutSize = nativeLayoutUpdate.scrollContentLayoutSize
                // 仅在滚动视图处理了滚动内容尺寸时跳过元素布局同步
                if (scrollContentLayoutSize != null && nativeNodeBase is UniNativeScrollViewImpl) {
                    (nativeNodeBase.scrollView as ScrollableView2?)?.setScrollContentSize(scrollContentLayoutSize)
                    continue
                }
            }


            page.elementManager.value.findElement(nativeLayoutUpdate.elementId)?.uniNativeLayout = nativeLayoutUpdate.layoutSize
        }
    }

    /**
     * Posts with zero delay so the reset runs on the UI thread. The page and view are looked up
     * only then, so if either is gone nothing happens.
     */
    fun resetRichTextSelection(appid: Int, pageId: Int, eleId: Int) {
        ThreadManager.runOnUIDelayed({ resetRichTextSelectionOnUi(appid, pageId, eleId) }, 0)
    }

    private fun resetRichTextSelectionOnUi(appid: Int, pageId: Int, eleId: Int) {
        ((HostEngine.findAppById(appid)?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2)?.nativeViewManager?.value?.getView(eleId) as? UniNativeRichTextNativeView)?.resetSelectionRange()
    }

    external fun updateImageOriginalSize(src: String, imgWidth: Int, imgHeight: Int)

    /**
     * A null field means the matching flag was absent from the record's header in the layout
     * buffer.
     */
    data class NativeLayoutUpdate(
        val elementId: Int,
        val layoutSize: UniNativeLayout?,
        val borderWidths: FloatRect?,
        val padding: FloatRect?,
        val scrollContentLayoutSize: UniNativeLayout?
    )

    /**
     * Does nothing without a layout size or a text layout. Otherwise it passes the layout width as
     * a float, along with border and padding, which may be null.
     */
    internal fun syncTextLayoutWidth(
        textLayout: UniTextLayout?,
        layoutSize: UniNativeLayout?,
        borderWidths: FloatRect?,
        padding: FloatRect?
    ) {
        val layoutWidth = layoutSize?.width ?: return
        textLayout?.setLayoutWidth(layoutWidth.toFloat(), borderWidths, padding)
    }
}
