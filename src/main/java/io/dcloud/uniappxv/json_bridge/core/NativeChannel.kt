package io.dcloud.uniappxv.json_bridge.core

import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import io.dcloud.uniappxv.json_bridge.compat.NativePointerJSCallback
import io.dcloud.uniappxv.json_bridge.compat.cleanupNativeCallbacksForRuntimeDestroy
import io.dcloud.uniappxv.json_bridge.uts.clearUTSCallbackCacheForRuntimeDestroy
import io.dcloud.uniappxv.utils.UniLog

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

internal object NativeChannel {
    /**
     * Lazy, so the main-looper Handler is only built on first use off the main thread.
     */
    private val mainHandler by lazy { createMainHandler() }

    @JvmStatic
    @Keep
    /**
     * Release callback and related temporary state while a runtime context/page is being destroyed.
     *
     * @returns None.
     */
    fun cleanupCallbacksForRuntimeDestroy() {
        // Clears native callbacks first, then the UTS callback cache, on every runtime destroy.
        cleanupNativeCallbacksForRuntimeDestroy("runtime-destroy")
        clearUTSCallbackCacheForRuntimeDestroy()
    }

    @JvmStatic
    @Keep
    external fun nativeReleaseArrayBuffer(bufferId: Int)

    @JvmStatic
    @Keep
    private external fun nativeInvokeCallback(
        callbackPointer: Long,
        result: String,
        buffers: Map<Int, ByteBuffer>?
    )

    @JvmStatic
    @Keep
    private external fun nativeReleaseCallback(callbackPointer: Long)

    @JvmStatic
    @Keep
    /**
     * Invoke the Kotlin-side asynchronous entry.
     *
     * @param pageId Current page ID.
     * @param options JSON options string.
     * @param callback Native callback pointer.
     * @param buffers Array buffer map.
     * @returns Whether the call was dispatched.
     */
    fun invokeAsyncInKotlin(
        pageId: String,
        options: String,
        callback: Long,
        buffers: Map<Int, ByteBuffer>?
    ): Boolean {
        // Each call wraps the raw pointer in a new NativePointerJSCallback so the facade only sees
        // a JSCallback.
        return JsonBridgeFacade.invokeAsync(pageId, options, NativePointerJSCallback(callback), buffers)
    }

    @JvmStatic
    @Keep
    /**
     * Invoke the Kotlin-side synchronous entry.
     *
     * @param pageId Current page ID.
     * @param options JSON options string.
     * @param callback Native callback pointer.
     * @param buffers Array buffer map.
     * @returns Invocation result.
     */
    fun invokeSyncInKotlin(
        pageId: String,
        options: String,
        callback: Long,
        buffers: Map<Int, ByteBuffer>?
    ): BridgeInvokeResult {
        return JsonBridgeFacade.invokeSync(pageId, options, NativePointerJSCallback(callback), buffers)
    }

    internal fun dispatchNativeCallback(
        callbackPointer: Long,
        result: String,
        buffers: Map<Int, ByteBuffer>? = null
    ) {
        // A zero pointer is treated as no callback and the result is dropped silently.
        if (callbackPointer == 0L) return
        nativeInvokeCallback(callbackPointer, result, buffers)
    }

    internal fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    internal fun releaseNativeCallback(callbackPointer: Long) {
        if (callbackPointer == 0L) return
        // Release always happens on the main thread; from another thread it is posted and runs
        // later, so it is not done when this returns.
        runOnMainThread {
            releaseNativeCallbackSafely(callbackPointer)
        }
    }

    internal fun runOnMainThread(action: () -> Unit) {
        if (isMainThread()) {
            // On the main thread the action runs synchronously before this returns.
            action.invoke()
        } else {
            mainHandler.post { action.invoke() }
        }
    }

    private fun createMainHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    private fun releaseNativeCallbackSafely(callbackPointer: Long) {
        // Native release errors are logged, not rethrown, so a posted action cannot crash the main
        // looper.
        runCatching { nativeReleaseCallback(callbackPointer) }
            .onFailure { error ->
                UniLog.e("NativeChannel", "release callback failed", error)
            }
    }
}
