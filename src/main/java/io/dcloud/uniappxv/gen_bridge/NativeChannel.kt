/*
 * Static entry points that take callback pointers as longs, wrap each in NativePointerJSCallback
 * and forward calls to GenBridgeFacade. They also find a UniPage by app and page id and keep its
 * native handle in step.
 */
package io.dcloud.uniappxv.gen_bridge

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.js_invoke.JSMethodInvoke
import io.dcloud.uniappxv.json_bridge.compat.NativePointerJSCallback
import io.dcloud.uniappxv.json_bridge.core.BridgeInvokeResult
import io.dcloud.uniappxv.runtime.UniPage

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

internal object NativeChannel {
    @JvmStatic
    fun cleanupCallbacksForRuntimeDestroy() {
        GenBridgeFacade.cleanupForRuntimeDestroy()
    }

    /**
     * Takes separate pointers for the plain callback and the promise callback, and returns the
     * facade's Boolean result.
     */
    @JvmStatic
    fun invokeAsyncInKotlin(
        pageId: String,
        moduleName: String?,
        methodId: Int,
        instance: Any?,
        instanceId: Int,
        params: Array<Any?>?,
        keepCallbacksAlive: Boolean,
        buffers: Map<Int, ByteBuffer>?,
        callbackPointer: Long,
        promiseCallbackPointer: Long,
    ): Boolean {
        return GenBridgeFacade.invokeAsync(
            pageId,
            moduleName,
            methodId,
            instance,
            instanceId,
            params,
            keepCallbacksAlive,
            buffers,
            NativePointerJSCallback(callbackPointer),
            NativePointerJSCallback(promiseCallbackPointer),
        )
    }

    /**
     * Same as the async path but without a promise pointer, returning the facade's
     * BridgeInvokeResult directly.
     */
    @JvmStatic
    fun invokeSyncInKotlin(
        pageId: String,
        moduleName: String?,
        methodId: Int,
        instance: Any?,
        instanceId: Int,
        params: Array<Any?>?,
        keepCallbacksAlive: Boolean,
        buffers: Map<Int, ByteBuffer>?,
        callbackPointer: Long,
    ): BridgeInvokeResult {
        return GenBridgeFacade.invokeSync(
            pageId,
            moduleName,
            methodId,
            instance,
            instanceId,
            params,
            keepCallbacksAlive,
            buffers,
            NativePointerJSCallback(callbackPointer),
        )
    }

    /**
     * Returns null when the app or page is missing.
     */
    @JvmStatic
    fun resolveUniPage(
        appId: Int,
        pageId: Int,
        nativeHandle: Long,
    ): UniPage? {
        val page = HostEngine
            .findAppById(appId)
            ?.pageManager
            ?.pagesById
            ?.get(pageId)
            ?: return null
        // A zero handle leaves the page as it is. A different non-zero handle replaces the old
        // one, which is released first: a page holding 7 and called with 9 releases 7, then stores
        // 9.
        if (nativeHandle != 0L && page.nativeHandle != nativeHandle) {
            val previousHandle = page.nativeHandle
            if (previousHandle != 0L) {
                // The field is zeroed before the release, so the page never holds a handle that is
                // being released.
                page.nativeHandle = 0L
                JSMethodInvoke.releaseJSObjectHandle(previousHandle)
            }
            page.nativeHandle = nativeHandle
        }
        return page
    }
}
