/*
 * Runs bridge calls described by a JSON options string against one shared ProxyModule. invokeSync
 * parses the options, blocks until the module's call finishes and serializes the result through
 * BridgeResultSerializer. When the stage-detail flag is set, it also logs parse, invoke, serialize
 * and total times. invokeAsync moves parsing and the call onto an IO coroutine and returns at
 * once. On both paths, any error becomes a map with type "return" and errMsg: invokeSync returns
 * it serialized, and invokeAsync sends it through the callback.
 */
package io.dcloud.uniappxv.json_bridge.core

import com.alibaba.fastjson.JSONObject

import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uniappxv.json_bridge.uts.ProxyModule
import io.dcloud.uniappxv.utils.UniLog

import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import kotlin.jvm.JvmStatic

object JsonBridgeFacade {
    /**
     * Created once and shared by every sync and async call on any thread.
     */
    private val proxyModule = ProxyModule()

    @JvmStatic
    fun invokeSync(
        pageId: String,
        options: String?,
        onResult: JSCallback?,
        bufferArray: Map<Int, ByteBuffer>? = null,
    ): BridgeInvokeResult {
        val rawOptions = options.orEmpty()
        // Decided from the raw text before parsing, so timing can cover the parse stage; when off,
        // every timestamp stays 0 and nothing is logged.
        val stageEnabled = BridgeStageLogger.isDetailEnabled(rawOptions)
        val totalStartedAt = if (stageEnabled) BridgeStageLogger.nowNs() else 0L
        // The finally block releases a NativeCallbackOwner's invocation whether the call returns
        // normally or fails.
        try {
            val parseStartedAt = if (stageEnabled) BridgeStageLogger.nowNs() else 0L
            val jsOptions = JSONObject.parseObject(rawOptions)
            val parseElapsedUs = if (stageEnabled) BridgeStageLogger.elapsedUs(parseStartedAt) else 0.0
            val invokeStartedAt = if (stageEnabled) BridgeStageLogger.nowNs() else 0L
            // runBlocking holds the calling thread until the suspend call in ProxyModule
            // completes.
            val result = runBlocking {
                proxyModule.invokeSync(jsOptions, onResult, bufferArray)
            }
            val invokeElapsedUs = if (stageEnabled) BridgeStageLogger.elapsedUs(invokeStartedAt) else 0.0
            val serializeStartedAt = if (stageEnabled) BridgeStageLogger.nowNs() else 0L
            val serialized = BridgeResultSerializer.serialize(result)
            val serializeElapsedUs = if (stageEnabled) BridgeStageLogger.elapsedUs(serializeStartedAt) else 0.0
            if (stageEnabled) {
                // Builds one line such as "kt-json case=big call=3 bytes=1024 parse=5.00us
                // invoke=... serialize=... total=...", where total also includes the time spent
                // logging.
                BridgeStageLogger.log(
                    "${BridgeStageLogger.label("kt-json", jsOptions)} parse=${BridgeStageLogger.formatUs(parseElapsedUs)} invoke=${BridgeStageLogger.formatUs(invokeElapsedUs)} serialize=${BridgeStageLogger.formatUs(serializeElapsedUs)} total=${BridgeStageLogger.formatUs(BridgeStageLogger.elapsedUs(totalStartedAt))}"
                )
            }
            return serialized
        } catch (error: Throwable) {
            // Catches every Throwable, including parse failures, so the caller always receives a
            // BridgeInvokeResult instead of an exception.
            UniLog.e("JsonBridgeFacade", "invokeSync failed for pageId=$pageId", error)
            return BridgeResultSerializer.serialize(
                mapOf(
                    "type" to "return",
                    "errMsg" to (error.message ?: "invokeSync failed")
                )
            )
        } finally {
            (onResult as? NativeCallbackOwner)?.releaseInvocation()
        }
    }

    @JvmStatic
    fun invokeAsync(
        pageId: String,
        options: String?,
        onResult: JSCallback?,
        bufferArray: Map<Int, ByteBuffer>? = null,
    ): Boolean {
        val rawOptions = options.orEmpty()
        // Each call starts a fresh scope whose Job is not kept, so nothing here waits for or
        // cancels the work.
        CoroutineScope(Dispatchers.IO).launch {
            // Parsing runs inside runCatching, so malformed options are reported through the
            // callback just like invoke failures.
            runCatching {
                val jsOptions = JSONObject.parseObject(rawOptions)
                proxyModule.invokeAsync(jsOptions, onResult, bufferArray)
            }.onFailure { error ->
                UniLog.e("JsonBridgeFacade", "invokeAsync failed for pageId=$pageId", error)
                // Owner callbacks receive the error as a terminal result, and other callbacks get
                // a plain invoke; a null callback means the error is only logged.
                if (onResult is NativeCallbackOwner) {
                    onResult.invokeTerminal(
                        mapOf(
                            "type" to "return",
                            "errMsg" to (error.message ?: "invokeAsync failed")
                        )
                    )
                } else {
                    onResult?.invoke(
                        mapOf(
                            "type" to "return",
                            "errMsg" to (error.message ?: "invokeAsync failed")
                        )
                    )
                }
            }
        }
        // Always true, because the outcome arrives later through the callback.
        return true
    }
}
