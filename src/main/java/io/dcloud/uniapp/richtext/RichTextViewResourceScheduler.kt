/*
 * Groups attached views by their root view, with one WindowObserver per root. That observer
 * listens for pre-draw and is also the Runnable posted on the main handler, so explicit requests
 * and deadline follow-ups share one pending callback. Detach prunes every observer and closes and
 * drops any observer left empty. Memory pressure at or above running-low trims offscreen resources
 * in every window and clears shared pixel buffers, posted to the main thread.
 */
package io.dcloud.uniapp.richtext

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Tracks RichTextViews inside each window and checks their resource visibility on the UI thread.
 *
 * Visibility checks run before each draw and on explicit requests; a follow-up check is posted
 * only when a view reports a pending deadline.
 */
object RichTextViewResourceScheduler : ComponentCallbacks2 {
  const val NEAR_RETENTION_MS = 2_000L
  const val FAR_RETENTION_MS = 300L
  const val TRIM_RETRY_MS = 250L

  private val handler = Handler(Looper.getMainLooper())
  private val windows = WeakHashMap<View, WindowObserver>()
  private var callbacksRegistered = false

  fun attach(view: RichTextView) {
    // Component callbacks are registered at most once, on the application context of the first
    // view attached.
    if (!callbacksRegistered) {
      @Suppress("DEPRECATION")
      view.context.applicationContext.registerComponentCallbacks(this)
      callbacksRegistered = true
    }
    // The root is read at attach time, so the view is keyed under whatever root it has at that
    // moment.
    val root = view.rootView
    windows.getOrPut(root) { WindowObserver(root) }.views += WeakReference(view)
  }

  fun detach(view: RichTextView) {
    val iterator = windows.iterator()
    while (iterator.hasNext()) {
      val observer = iterator.next().value
      // Cleared references are dropped too, so detaching one view tidies every window, not just
      // its own.
      observer.views.removeAll { it.get() == null || it.get() === view }
      if (observer.views.isEmpty()) {
        observer.close()
        iterator.remove()
      }
    }
  }

  fun requestCheck(view: RichTextView) {
    windows[view.rootView]?.let {
      // Removing before posting collapses repeated requests into a single pending run.
      handler.removeCallbacks(it)
      handler.post(it)
    }
  }

  override fun onTrimMemory(level: Int) {
    // Levels below running-low are ignored; onLowMemory passes TRIM_MEMORY_COMPLETE, so it always
    // proceeds.
    if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
    handler.post {
      // Iterates over a snapshot so that changes to the map during trimming cannot break the loop.
      windows.values.toList().forEach { it.trimHidden() }
      RichTextEngine.clearSharedPixelBuffers()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) = Unit

  @Deprecated("Deprecated by Android")
  override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)

  private class WindowObserver(root: View) : ViewTreeObserver.OnPreDrawListener, Runnable {
    val views = mutableListOf<WeakReference<RichTextView>>()
    private val observer = root.viewTreeObserver
    private val rootReference = WeakReference(root)
    private val visibilityPass = RichTextViewVisibilityPass()

    init {
      observer.addOnPreDrawListener(this)
    }

    override fun onPreDraw(): Boolean {
      Trace.beginSection("RTView.preDraw")
      try {
        checkVisibility(prepareForDraw = true)
      } finally {
        Trace.endSection()
      }
      // Visibility checking must never cancel a frame.
      return true
    }

    override fun run() = checkVisibility(prepareForDraw = false)

    private fun checkVisibility(prepareForDraw: Boolean) {
      // Any pending follow-up is cancelled because this pass recomputes the next deadline.
      handler.removeCallbacks(this)
      val now = SystemClock.uptimeMillis()
      // Only draw-time passes collect a rendered set; posted runs pass null.
      val renderedViews = if (prepareForDraw) linkedSetOf<View>() else null
      var nextCheckAt = Long.MAX_VALUE
      views.removeAll { it.get() == null }
      rootReference.get()?.let(visibilityPass::begin)
      try {
        views.toList().forEach { reference ->
          val view = reference.get() ?: return@forEach
          val checkAt = view.updateResourceVisibilityInPass(
            now = now,
            prepareForDraw = prepareForDraw,
            renderedViews = renderedViews,
            visibilityPass = visibilityPass,
          )
          // A non-positive result means no deadline, and the earliest positive deadline wins.
          if (checkAt > 0L) nextCheckAt = minOf(nextCheckAt, checkAt)
        }
      } finally {
        visibilityPass.end()
      }
      if (nextCheckAt != Long.MAX_VALUE) {
        // For example, with now 1000 and a deadline of 1005, the delay becomes 16 ms, and an
        // already passed deadline also waits 16 ms.
        val delay = (nextCheckAt - now).coerceAtLeast(16L)
        handler.postDelayed(this, delay)
      }
    }

    fun trimHidden() {
      views.toList().forEach { it.get()?.trimOffscreenRenderResources() }
    }

    fun close() {
      handler.removeCallbacks(this)
      // A dead ViewTreeObserver throws on use, so listener removal is skipped once it is no longer
      // alive.
      if (observer.isAlive) observer.removeOnPreDrawListener(this)
    }
  }
}
