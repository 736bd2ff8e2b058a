/*
 * Wraps a JS object handle and reads one property, or the whole object as a map, through native
 * calls run synchronously on the main thread. A handle of 0 returns null or an empty map without
 * any native call. Every handle change is mirrored into trackedHandleRef, which is the counter the
 * watcher reads.
 */
package io.dcloud.uniappxv.js_invoke

import java.util.concurrent.atomic.AtomicLong

class ProxyJSAble(initialNativeHandle: Long = 0L) : TransferableJSAble {
    override val trackedHandleRef = AtomicLong(initialNativeHandle)
    override var nativeHandle: Long = initialNativeHandle
        set(value) {
            field = value
            trackedHandleRef.set(value)
        }

    private external fun nativeGetProperty(nativeHandle: Long, propertyName: String): Any?
    private external fun nativeToMap(nativeHandle: Long): Any?

    fun getProperty(name: String): Any? {
        val handle = nativeHandle
        if (handle == 0L) return null
        return JSMethodInvoke.normalizeResult(
            JSMethodInvoke.runOnMainThreadSync { nativeGetProperty(nativeHandle, name) }
        )
    }

    /**
     * This hands the handle to the caller. Zeroing the shared counter keeps the watcher from
     * releasing the handle when this proxy is collected.
     */
    fun takeNativeHandle(): Long {
        val handle = nativeHandle
        nativeHandle = 0L
        return handle
    }

    fun toMap(): Map<String, Any?> {
        if (nativeHandle == 0L) return emptyMap()
        val result = JSMethodInvoke.normalizeResult(
            JSMethodInvoke.runOnMainThreadSync { nativeToMap(nativeHandle) }
        )
        // Any result that is not a map becomes an empty map.
        @Suppress("UNCHECKED_CAST")
        return (result as? Map<String, Any?>).orEmpty()
    }

}
