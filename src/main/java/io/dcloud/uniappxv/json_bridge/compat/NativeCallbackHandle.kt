/*
 * Reference-counts one native callback pointer and frees it only once, through NativeChannel, when
 * its last reference goes. The count starts at 1 for the creator. retain and retainOwner add
 * references, while release, releaseOwnerToken and releaseTerminalOwners drop them. Owner tokens
 * map to RetainedOwnerRecord entries, and the active flag on each entry lets a token drop its
 * reference at most once. The released flag gates every path: once it is set, invoke and retain do
 * nothing, and forceRelease sets it regardless of the count.
 */
package io.dcloud.uniappxv.json_bridge.compat

import io.dcloud.uniappxv.json_bridge.core.BridgeInvokeResult
import io.dcloud.uniappxv.json_bridge.core.NativeChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class NativeCallbackHandle(private val callbackPointer: Long) {
    /**
     * Ids come from a shared counter that starts at 1, so each handle gets its own key in the
     * registry.
     */
    val id: Long = handleIdCounter.getAndIncrement()
    private val ownerTokenSeq = AtomicLong(1L)
    /**
     * Starts at 1, which stands for the reference held by the object that created the handle.
     */
    private val retainCount = AtomicInteger(1)
    private val released = AtomicBoolean(false)
    private val retainedOwners = ConcurrentHashMap<Long, RetainedOwnerRecord>()

    init {
        NativeCallbackRegistry.register(this)
    }

    fun forceRelease(reason: String): Boolean {
        // The compareAndSet lets only one caller run the teardown, whether that caller is this
        // method or release; later calls return false.
        if (!released.compareAndSet(false, true)) {
            return false
        }
        NativeCallbackRegistry.unregister(id)
        retainCount.getAndSet(0)
        retainedOwners.clear()
        NativeChannel.releaseNativeCallback(callbackPointer)
        return true
    }

    fun invoke(result: BridgeInvokeResult) {
        if (released.get()) {
            return
        }
        NativeChannel.dispatchNativeCallback(callbackPointer, result.json, result.buffers)
    }

    // Drops one reference; whoever drops the last one frees the native callback.
    fun release(reason: String) {
        while (true) {
            if (released.get()) {
                return
            }
            val current = retainCount.get()
            if (current <= 0) {
                return
            }
            // If another thread changed the count first, the loop reads it again. Example: a count
            // of 2 becomes 1 and nothing is freed; a count of 1 becomes 0 and this caller frees
            // the pointer.
            if (!retainCount.compareAndSet(current, current - 1)) {
                continue
            }
            if (current == 1 && released.compareAndSet(false, true)) {
                NativeCallbackRegistry.unregister(id)
                retainCount.getAndSet(0)
                retainedOwners.clear()
                NativeChannel.releaseNativeCallback(callbackPointer)
            }
            return
        }
    }

    fun releaseOwnerToken(token: Long, reason: String) {
        val record = retainedOwners[token] ?: return
        // active is flipped first, so an explicit release and a garbage-collection release of the
        // same token drop only one reference between them.
        if (!record.active.compareAndSet(true, false)) {
            return
        }
        retainedOwners.remove(token, record)
        release(reason)
    }

    fun releaseTerminalOwners(reason: String) {
        retainedOwners.entries.forEach { (token, record) ->
            if (!record.releaseOnTerminal || !record.active.compareAndSet(true, false)) {
                return@forEach
            }
            retainedOwners.remove(token, record)
            release(reason)
        }
    }

    fun retain(): Boolean {
        if (released.get()) {
            return false
        }
        retainCount.incrementAndGet()
        return true
    }

    fun retainOwner(releaseOnTerminal: Boolean): Long? {
        if (!retain()) {
            return null
        }
        val token = ownerTokenSeq.getAndIncrement()
        retainedOwners[token] = RetainedOwnerRecord(releaseOnTerminal = releaseOnTerminal)
        return token
    }
}
