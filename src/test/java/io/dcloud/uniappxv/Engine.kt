package io.dcloud.uniappxv

import android.os.Looper
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.StyleTransferManager
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.bindElementNativeView
import io.dcloud.uniappxv.utils.ThreadManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import shadows.ShadowStyleTransferManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The engine's part in the element tests: the started app's page, native views for elements, styles and frames. */
object Engine {
    /**
     * Two rounds, because work done on one thread can post to a looper that was already idled in
     * the first round. The main looper advances one second of virtual time per round.
     */
    fun idle() {
        repeat(2) {
            shadowOf(ThreadManager.elementThread.looper).idle()
            shadowOf(ThreadManager.domThread.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** Idles the loopers until [done] holds, while the image pipeline works on its own threads (at most 10 s). */
    fun idleUntil(done: () -> Boolean) {
        // Post-increment: idle() runs at most 500 times. With the 20 ms real sleep in each round,
        // that caps the wait near 10 s. The sleep lets the real image threads make progress
        // between idles.
        var rounds = 0
        while (!done() && rounds++ < 500) {
            idle()
            Thread.sleep(20)
        }
    }

    /** The launcher of the last start, for a test that moves it through its lifecycle. */
    lateinit var launcher: ActivityController<UniAppActivity>

    /** Starts the app and answers its entry page. */
    fun start(): UniPageImpl2 {
        // the frame loop's statics outlive a test's Choreographer: each start begins with no frame scheduled
        FrameScheduler.callbacks.clear()
        FrameScheduler.frameScheduled = false
        FrameScheduler.choreographer = null
        // setup() moves the activity to resumed; the idle after it lets the app's threads build
        // the entry page. topPage() must then be non-null or the start fails.
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
        return HostEngine.currentApp!!.pageManager.topPage()!!
    }

    /** What the DOM renderer does for a new element: a native view of the element's kind, with the element's id. */
    fun render(page: UniPageImpl2, element: UniElement): NativeNodeBase {
        val id = element.nodeId
        val view: NativeNodeBase = when (element.tagName) {
            "TEXT" -> NativeTextView(id, page)
            "IMAGE" -> ImageHost(id, page)
            "SCROLL-VIEW" -> UniNativeScrollViewImpl(id, page)
            "STICKY-HEADER" -> NativeStickyHeader(id, page)
            "RICH-TEXT" -> RichTextNativeView(id, page)
            else -> if (element is UniNativeViewElement) CustomNativeView(id, page) else UniNativeViewAdapter(id, page)
        }
        // The Android view is built before the view is registered or bound, so lookups by id find
        // a complete view.
        view.createNativeView(page.activity!!)
        // Every element passed here must be a UniElementImpl, or this cast throws.
        view.nativeLayoutListener = element as UniElementImpl
        page.nativeViewManager.value.registerView(id, view)
        element.bindElementNativeView(view, page)
        return view
    }

    /** A style flush: string values written into the thread's shared buffer, then [StyleTransferManager.flushBuffer]. */
    fun style(page: UniPageImpl2, element: UniElement, vararg items: Pair<Int, String>) {
        // The buffer comes from the shadow and is bound to the calling thread; it is null if none
        // is bound. clear() drops the previous flush's entries.
        val buffer: ByteBuffer = ShadowStyleTransferManager.boundBuffer()!!.order(ByteOrder.nativeOrder())
        buffer.clear()
        for ((key, value) in items) {
            val bytes = value.toByteArray()
            buffer.putInt(key).putInt(StyleTransferManager.TYPE_STRING).putInt(bytes.size).put(bytes)
            // Each entry is a key, a type, a length, then the bytes padded to a 4-byte boundary.
            // "#ff0000" is 7 bytes, so it gets 1 zero byte: 12 + 8 = 20 bytes.
            repeat((4 - bytes.size % 4) % 4) { buffer.put(0) }
        }
        StyleTransferManager.flushBuffer(page.app.id, page.pageId, element.nodeId, if (element.tagName == "TEXT") 1 else 0, 0, 0L, items.size)
    }

    /** A layout pass: each element's frame (x, y, width, height in px), as [Bridge.onUpdateLayout] receives it. */
    fun layout(page: UniPageImpl2, vararg frames: Pair<UniElement, IntArray>) {
        // Each frame takes 5 ints (tagged id plus exactly four values), and one int ends the pass.
        // Two frames: (10 + 1) * 4 = 44 bytes. This buffer is little-endian whatever the native
        // order, unlike the style buffer.
        val buffer = ByteBuffer.allocate((frames.size * 5 + 1) * 4).order(ByteOrder.LITTLE_ENDIAN)
        for ((element, frame) in frames) {
            // Frame records carry 0x04000000 on the id; content-size records in scrollContent
            // carry 0x08000000.
            buffer.putInt(element.nodeId or 0x04000000)
            frame.forEach { buffer.putInt(it) }
        }
        // flip() leaves position 0 and limit at the terminator's end, so the bridge reads exactly
        // what was written.
        buffer.putInt(0xffff).flip()
        Bridge.onUpdateLayout(page.app.id, page.pageId, buffer)
        // Layout alone is not drawn; the frame request and idle let the page apply it.
        page.requestFrame()
        idle()
    }

    /** A scroll view's content size (px), as the engine reports it with the scroll view's layout. */
    fun scrollContent(page: UniPageImpl2, scroll: UniElement, width: Int, height: Int) {
        // 16 bytes: the tagged id, two floats and the terminator.
        val buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(scroll.nodeId or 0x08000000).putFloat(width.toFloat()).putFloat(height.toFloat()).putInt(0xffff).flip()
        Bridge.onUpdateLayout(page.app.id, page.pageId, buffer)
        page.requestFrame()
        idle()
    }
}
