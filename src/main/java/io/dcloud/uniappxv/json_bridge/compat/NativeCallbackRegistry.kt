/*
 * Keeps every live NativeCallbackHandle by id so that all of them can be force-released at once.
 * It also runs release actions after watched owners are garbage collected. watch pairs a
 * PhantomReference to the owner with an action. A daemon thread blocks on the reference queue and
 * runs the matching action once the owner has been collected. releaseAll force-frees every
 * registered handle and drops any pending watched actions.
 */
package io.dcloud.uniappxv.json_bridge.compat

import io.dcloud.uniappxv.utils.UniLog
import java.lang.ref.PhantomReference
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap

internal object NativeCallbackRegistry {
    private val referenceQueue = ReferenceQueue<Any>()
    /**
     * This map keeps each PhantomReference strongly reachable; without it, the reference itself
     * could be collected and would never be enqueued.
     */
    private val watchedReleases = ConcurrentHashMap<Reference<*>, Pair<String, () -> Unit>>()
    private val handles = ConcurrentHashMap<Long, NativeCallbackHandle>()

    init {
        Thread(::processReleases, "NativeCallbackRegistry").apply {
            isDaemon = true
        }.start()
    }

    // Runs the release action of each watched owner once it has been garbage collected.
    private fun processReleases() {
        while (true) {
            val reference = referenceQueue.remove()
            // A reference whose entry releaseAll has already cleared is skipped.
            val pair = watchedReleases.remove(reference) ?: continue
            runCatching {
                pair.second()
            }.onFailure { throwable ->
                UniLog.e("NativeCallbackRegistry", "release watched callback failed for ${pair.first}", throwable)
            }
        }
    }

    fun register(handle: NativeCallbackHandle) {
        handles[handle.id] = handle
    }

    fun releaseAll(reason: String): Int {
        val targets = handles.values.toList()
        var released = 0
        targets.forEach { handle ->
            if (handle.forceRelease(reason)) {
                released += 1
            }
        }
        watchedReleases.clear()
        return released
    }

    fun unregister(handleId: Long) {
        handles.remove(handleId)
    }

    fun watch(owner: Any, ownerDesc: String, onRelease: () -> Unit) {
        watchedReleases[PhantomReference(owner, referenceQueue)] = ownerDesc to onRelease
    }
}
