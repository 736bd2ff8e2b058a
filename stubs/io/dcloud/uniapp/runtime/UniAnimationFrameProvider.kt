// Stand-in for DCloud's uni-app runtime (io.dcloud.uniapp.runtime), written from its callers in this tree:
// requestAnimationFrame over android.view.Choreographer on the main thread. Frames come from the provider's
// own Choreographer callback, or from the host's frame loop (FrameScheduler) when it runs one.
package io.dcloud.uniapp.runtime

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

class UniAnimationFrameProvider {
    private val renderTriggers = LinkedHashMap<Int, (Number) -> Unit>()
    private var nextId = 0
    private var frameRequested = false
    private var lastFrameTimeNanos = -1L
    private val frameCallback = Choreographer.FrameCallback { dispatchFrame(it) }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun request(callback: (Number) -> Unit): Number {
        val id = synchronized(renderTriggers) {
            val id = ++nextId
            renderTriggers[id] = callback
            id
        }
        requestFrame()
        return id
    }

    fun cancel(id: Number) {
        synchronized(renderTriggers) { renderTriggers.remove(id.toInt()) }
    }

    private fun requestFrame() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { requestFrame() }
            return
        }
        if (!frameRequested) {
            frameRequested = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    /** Runs the callbacks requested before this frame, once, with the frame time in milliseconds. */
    @JvmName("dispatchFrame\$app_runtime")
    internal fun dispatchFrame(frameTimeNanos: Long) {
        frameRequested = false
        if (frameTimeNanos == lastFrameTimeNanos) return
        lastFrameTimeNanos = frameTimeNanos
        val due = synchronized(renderTriggers) {
            renderTriggers.values.toList().also { renderTriggers.clear() }
        }
        val time = frameTimeNanos / 1_000_000.0
        due.forEach { it(time) }
        if (synchronized(renderTriggers) { renderTriggers.isNotEmpty() }) requestFrame()
    }

    /** Drops the callbacks still waiting for a frame (the host's pages have all gone). */
    @JvmName("clearRenderTriggers\$app_runtime")
    internal fun clearRenderTriggers() {
        synchronized(renderTriggers) { renderTriggers.clear() }
    }

    companion object {
        val instance: UniAnimationFrameProvider by lazy { UniAnimationFrameProvider() }
    }
}

fun requestAnimationFrame(callback: (Number) -> Unit): Number = UniAnimationFrameProvider.instance.request(callback)

fun cancelAnimationFrame(id: Number) {
    UniAnimationFrameProvider.instance.cancel(id)
}
