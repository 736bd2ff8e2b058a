/*
 * Gives ArrayBuffer wrappers their native buffer ids and frees each native buffer once every
 * wrapper registered for that id has been garbage collected. register links each wrapper to one
 * shared TrackedBuffer per id, raises its count and attaches a phantom reference on a common
 * queue. A daemon thread drains that queue, lowers the count and calls NativeChannel's release
 * when it reaches zero. find returns the registered id so serialization can reuse it.
 */
package io.dcloud.uniappxv.json_bridge.core

import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.ArrayBuffer
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object BridgeArrayBufferIdRegistry {
    private const val TAG = "BridgeArrayBufferRegistry"

    class TrackedBuffer(
        val bufferId: Int,
    ) {
        /**
         * Registered wrappers still alive for this id; the native buffer is freed only when this
         * falls to zero.
         */
        val liveReferences = AtomicInteger(0)
    }

    class TrackedArrayBufferReference(
        referent: ArrayBuffer,
        queue: ReferenceQueue<ArrayBuffer>,
    ) : PhantomReference<ArrayBuffer>(referent, queue)

    private val referenceQueue = ReferenceQueue<ArrayBuffer>()
    private val arrayBufferToBuffer = WeakHashMap<ArrayBuffer, TrackedBuffer>()
    private val buffersById = ConcurrentHashMap<Int, TrackedBuffer>()
    /**
     * Keeps each phantom reference strongly reachable until it is dequeued; a collected reference
     * would never be enqueued.
     */
    private val referenceToBuffer = ConcurrentHashMap<TrackedArrayBufferReference, TrackedBuffer>()

    init {
        Thread(::runReleaseLoop, TAG).apply {
            isDaemon = true
        }.start()
    }

    // Releases native buffers once their ArrayBuffer wrappers have been collected.
    private fun runReleaseLoop() {
        while (true) {
            val trackedReference = referenceQueue.remove() as? TrackedArrayBufferReference ?: continue
            val buffer = referenceToBuffer.remove(trackedReference) ?: continue
            releaseBuffer(buffer)
        }
    }

    fun find(arrayBuffer: ArrayBuffer): Int? =
        synchronized(arrayBufferToBuffer) {
            arrayBufferToBuffer[arrayBuffer]?.bufferId
        }

    fun register(arrayBuffer: ArrayBuffer, bufferId: Int) {
        synchronized(arrayBufferToBuffer) {
            // Registering the same wrapper twice does nothing, so its count is raised only once.
            if (arrayBufferToBuffer.containsKey(arrayBuffer)) {
                return
            }
            val buffer = buffersById.getOrPut(bufferId) {
                TrackedBuffer(bufferId)
            }
            buffer.liveReferences.incrementAndGet()
            arrayBufferToBuffer[arrayBuffer] = buffer
            referenceToBuffer[TrackedArrayBufferReference(arrayBuffer, referenceQueue)] = buffer
        }
    }

    private fun releaseBuffer(buffer: TrackedBuffer) {
        synchronized(arrayBufferToBuffer) {
            // Example: two wrappers registered with id 5 give a count of 2; the first collection
            // returns at 1, the second reaches 0 and frees id 5.
            if (buffer.liveReferences.decrementAndGet() > 0) {
                return
            }
            buffersById.remove(buffer.bufferId, buffer)
        }
        // Runs outside the lock; a failure is logged and swallowed, so the release loop keeps
        // running.
        val result = runCatching {
            NativeChannel.nativeReleaseArrayBuffer(buffer.bufferId)
        }
        result.exceptionOrNull()?.let { throwable ->
            UniLog.e(TAG, "release arraybuffer failed, bufferId=${buffer.bufferId}", throwable)
        }
    }
}
