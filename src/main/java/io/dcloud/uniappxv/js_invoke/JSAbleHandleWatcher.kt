/*
 * watch pairs a phantom reference to the owner with an AtomicLong holding its handle. A daemon
 * thread blocks on the queue, drops each collected entry, and releases its handle if it is
 * nonzero.
 */
package io.dcloud.uniappxv.js_invoke

import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

// Releases the JS object handle of a JSAble once the owner has been garbage-collected.
internal object JSAbleHandleWatcher {
    private class TrackedReference(
        referent: JSAble,
        queue: ReferenceQueue<JSAble>
    ) : PhantomReference<JSAble>(referent, queue)

    private val referenceQueue = ReferenceQueue<JSAble>()
    /**
     * Holding the references as map keys keeps them reachable, so they can be enqueued.
     */
    private val trackedHandles = ConcurrentHashMap<TrackedReference, AtomicLong>()

    init {
        thread(isDaemon = true, name = "JSAbleHandleWatcher") {
            while (true) {
                val reference = referenceQueue.remove() as? TrackedReference ?: continue
                val handle = trackedHandles.remove(reference) ?: continue
                // Swapping in 0 ensures each counter releases its handle at most once.
                val rawHandle = handle.getAndSet(0L)
                if (rawHandle != 0L) {
                    JSMethodInvoke.releaseJSObjectHandle(rawHandle)
                }
            }
        }
    }

    fun watch(owner: JSAble) {
        val rawHandle = owner.nativeHandle
        if (rawHandle == 0L) return
        // For transferable owners the counter is shared with the owner. Once the handle is taken,
        // which sets the counter to 0, the watcher skips the release.
        val tracked = if (owner is TransferableJSAble) {
            owner.trackedHandleRef
        } else {
            AtomicLong(rawHandle)
        }
        trackedHandles[TrackedReference(owner, referenceQueue)] = tracked
    }
}
