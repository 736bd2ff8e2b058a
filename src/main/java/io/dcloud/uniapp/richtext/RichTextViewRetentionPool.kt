/*
 * Keeps a FIFO queue of weakly held views with their byte sizes. Retaining a view re-queues it at
 * the newest end and then evicts from the oldest end until both the count limit and the byte limit
 * hold. Each evicted view is told to drop its retained resources.
 */
package io.dcloud.uniapp.richtext

import java.lang.ref.WeakReference
import java.util.ArrayDeque

/** Retains view resources within a bounded process-wide budget, evicting the oldest first. */
object RichTextViewRetentionPool {
  private data class Entry(val view: WeakReference<RichTextView>, val resourceBytes: Long)

  private const val MAX_RETAINED_VIEW_COUNT = 12
  private const val MAX_RETAINED_RESOURCE_BYTES = 64L * 1024L * 1024L
  private val entries = ArrayDeque<Entry>()

  fun retain(view: RichTextView, resourceBytes: Long) {
    // Retaining a view again removes its old entry, so it moves to the newest end with its updated
    // size.
    release(view)
    entries.addLast(Entry(WeakReference(view), resourceBytes.coerceAtLeast(0L)))
    trimToBudget()
  }

  fun release(view: RichTextView) {
    removeView(entries, view)
  }

  private fun removeView(queue: ArrayDeque<Entry>, view: RichTextView) {
    val iterator = queue.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      val retainedView = entry.view.get()
      if (retainedView == null || retainedView === view) iterator.remove()
    }
  }

  private fun trimToBudget() {
    removeReleasedViews(entries)
    var totalBytes = entries.sumOf { it.resourceBytes }
    // For example, two entries of 40 MB total 80 MB, which is above 64 MB, so the older one is
    // evicted; thirteen small entries also cause one eviction.
    while (
      entries.size > MAX_RETAINED_VIEW_COUNT ||
      totalBytes > MAX_RETAINED_RESOURCE_BYTES
    ) {
      val entry = entries.removeFirst()
      totalBytes -= entry.resourceBytes
      // A cleared reference is simply dropped; a live view gets a trim callback.
      entry.view.get()?.trimRetainedResourcesFromPool()
    }
  }

  private fun removeReleasedViews(queue: ArrayDeque<Entry>) {
    val iterator = queue.iterator()
    while (iterator.hasNext()) {
      if (iterator.next().view.get() == null) iterator.remove()
    }
  }
}
