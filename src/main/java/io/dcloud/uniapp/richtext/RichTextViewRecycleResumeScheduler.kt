/*
 * Spreads view recycle resumes across display frames using the Choreographer. A scheduled view is
 * asked for a priority, and only a positive or negative nonzero result is queued as a weak entry,
 * with a single frame callback posted. Each frame, once the ready queue is empty, queued entries
 * are re-scored and moved into it highest first. They are then resumed in order until 6ms pass or
 * six resumes succeed, and the callback reposts itself while either queue holds work. The state
 * has no synchronization and is changed by the frame callback on the Choreographer's thread.
 */
package io.dcloud.uniapp.richtext

import android.view.Choreographer

import java.lang.ref.WeakReference
import java.util.ArrayDeque

/**
 * Drains recycle resume work in Choreographer frame budgets.
 */
internal object RichTextViewRecycleResumeScheduler {
    private const val FRAME_RESUME_BUDGET_NS = 6_000_000L
    private const val MAX_RESUMES_PER_FRAME = 6
    private const val MAX_PRIORITY_CHECKS_PER_FRAME = 24

    /**
     * The generation is passed back unchanged to the view's priority, defer and resume calls. The
     * weak reference lets a queued view be collected, and cleared entries are skipped or pruned.
     */
    private data class Entry(
        val view: WeakReference<RichTextView>,
        val generation: Int
    )

    private val entries = ArrayDeque<Entry>()
    private val readyEntries = ArrayDeque<Entry>()
    /**
     * Prevents posting the callback twice. It is reset at the start of the callback so the
     * callback can repost.
     */
    private var frameCallbackPosted = false
    private val frameCallback = Choreographer.FrameCallback {
        frameCallbackPosted = false
        drainFrameBudget()
        if (entries.isNotEmpty() || readyEntries.isNotEmpty()) {
            postFrameCallback()
        }
    }

    fun schedule(view: RichTextView, generation: Int) {
        // Removing first keeps at most one entry per view across both queues, so rescheduling
        // replaces an older generation.
        removeView(view)
        // Int.MIN_VALUE drops the request, 0 defers it.
        when (view.recycleResumePriority(generation)) {
            Int.MIN_VALUE -> Unit
            0 -> {
                view.deferScheduledRecycleResume(generation)
            }

            else -> {
                entries.addLast(Entry(WeakReference(view), generation))
                postFrameCallback()
            }
        }
    }

    fun cancel(view: RichTextView) {
        removeView(view)
    }

    private fun drainFrameBudget() {
        val frameStartNanos = System.nanoTime()
        // The ready queue is refilled only after it empties. A scored batch is therefore finished
        // over later frames before newer entries are scored.
        if (readyEntries.isEmpty()) {
            prepareFrameEntries(frameStartNanos)
        }
        var resumed = 0
        while (
            readyEntries.isNotEmpty() &&
            System.nanoTime() - frameStartNanos < FRAME_RESUME_BUDGET_NS
        ) {
            val entry = readyEntries.removeFirst()
            val view = entry.view.get() ?: continue
            // Only resumes that return true count toward the cap of six. An entry whose resume
            // returns false is still dropped from the queue.
            if (
                view.performScheduledRecycleResume(entry.generation) &&
                ++resumed >= MAX_RESUMES_PER_FRAME
            ) {
                return
            }
            if (
                System.nanoTime() - frameStartNanos >=
                FRAME_RESUME_BUDGET_NS
            ) {
                return
            }
        }
    }

    private fun prepareFrameEntries(frameStartNanos: Long) {
        val scoredEntries = ArrayList<Pair<Entry, Int>>()
        var checked = 0
        while (
            entries.isNotEmpty() &&
            checked < MAX_PRIORITY_CHECKS_PER_FRAME &&
            System.nanoTime() - frameStartNanos <
            FRAME_RESUME_BUDGET_NS
        ) {
            val entry = entries.removeFirst()
            checked++
            val view = entry.view.get() ?: continue
            // The priority is asked again here, since the view's position may have changed after
            // scheduling. At most 24 entries are checked per frame, counting cleared references.
            when (val priority = view.recycleResumePriority(entry.generation)) {
                Int.MIN_VALUE -> Unit
                0 -> {
                    view.deferScheduledRecycleResume(entry.generation)
                }

                else -> scoredEntries.add(entry to priority)
            }
        }
        if (scoredEntries.size > 1) {
            // Sort only when there is more than one candidate.
            scoredEntries.sortByDescending { (_, priority) -> priority }
        }
        scoredEntries.forEach { (entry, _) ->
            readyEntries.addLast(entry)
        }
    }

    private fun removeView(view: RichTextView) {
        removeView(entries, view)
        removeView(readyEntries, view)
    }

    private fun removeView(queue: ArrayDeque<Entry>, view: RichTextView) {
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            val queuedView = iterator.next().view.get()
            if (queuedView == null || queuedView === view) {
                iterator.remove()
            }
        }
    }

    private fun postFrameCallback() {
        if (frameCallbackPosted) return
        frameCallbackPosted = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }
}
