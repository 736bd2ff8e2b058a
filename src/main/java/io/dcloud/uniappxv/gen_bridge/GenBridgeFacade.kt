/*
 * Runs gen bridge calls coming from JavaScript. Each entry point packs its arguments into a
 * GenBridgeCall, revives them, and invokes the UTS method by module name and method id.
 * invokeAsync does this on an IO coroutine and reports the outcome through the promise callback as
 * a map with type "return" and either params or errMsg. invokeSync blocks the caller, awaits
 * Deferred results, and returns a serialized map holding params or errMsg. Both release the
 * callback's invocation ownership once the call ends, whether it succeeded or failed.
 */
package io.dcloud.uniappxv.gen_bridge

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uniappxv.json_bridge.compat.NativeCallbackOwner
import io.dcloud.uniappxv.json_bridge.core.BridgeInvokeResult
import io.dcloud.uniappxv.json_bridge.core.BridgeResultSerializer
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError

import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Host-side entry point of the gen bridge.
 */
object GenBridgeFacade {
  /**
   * A SupervisorJob keeps one failed call from cancelling the scope for later calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  internal fun toPromiseCallback(callback: JSCallback?): ((Any?, Any?) -> Unit)? {
    if (callback == null) {
      return null
    }

    // The first argument is the result and the second is the error, where null means success.
    return { result, error -> deliverResult(callback, result, error) }
  }
  /**
   * Drops the converter's cached callbacks when the runtime is destroyed.
   */
  internal fun cleanupForRuntimeDestroy() {
    GenBridgeValueConverter.clearCallbackCacheForRuntimeDestroy()
  }

  fun invokeAsync(
    pageId: String,
    moduleName: String?,
    methodId: Int,
    instance: Any?,
    instanceId: Int,
    params: Array<Any?>?,
    keepCallbacksAlive: Boolean,
    buffers: Map<Int, ByteBuffer?>?,
    callback: JSCallback?,
    promiseCallback: JSCallback?,
  ): Boolean {
    // The handler is built before launching so that the catch block can report failures through
    // the same handler that the UTS method received.
    val promiseHandler = toPromiseCallback(promiseCallback)
    scope.launch {
      try {
        val call = GenBridgeCall.fromArguments(
          moduleName = moduleName ?: "",
          methodId = methodId,
          instance = instance,
          instanceId = instanceId,
          params = params,
          keepCallbacksAlive = keepCallbacksAlive,
          buffers = buffers,
          callback = callback,
          promiseCallback = promiseHandler,
        )
        UTSBridge.invokeUTSMethod(call.moduleName, call.methodId, call.toInvocationParams())
      } catch (error: Throwable) {
        logError("invokeAsync failed for pageId=$pageId", error)
        // The result is null and the Throwable becomes the errMsg through describeError.
        promiseHandler?.invoke(null, error)
      } finally {
        // invocation finished - release callback ownership
        (callback as? NativeCallbackOwner)?.releaseInvocation()
      }
    }
    // Returns before the coroutine runs, so invocation errors reach JavaScript only through the
    // promise callback.
    return true
  }

  fun invokeSync(
    pageId: String,
    moduleName: String?,
    methodId: Int,
    instance: Any?,
    instanceId: Int,
    params: Array<Any?>?,
    keepCallbacksAlive: Boolean,
    buffers: Map<Int, ByteBuffer?>?,
    callback: JSCallback?,
  ): BridgeInvokeResult {
    return try {
      val call = GenBridgeCall.fromArguments(
        moduleName = moduleName ?: "",
        methodId = methodId,
        instance = instance,
        instanceId = instanceId,
        params = params,
        keepCallbacksAlive = keepCallbacksAlive,
        buffers = buffers,
        callback = callback,
        promiseCallback = null,
      )
      // A Deferred return value is awaited with runBlocking, which holds the calling thread until
      // the value resolves.
      val result = when (val invoked = UTSBridge.invokeUTSMethod(call.moduleName, call.methodId, call.toInvocationParams())) {
        is Deferred<*> -> runBlocking { invoked.await() }
        else -> invoked
      }
      BridgeResultSerializer.serialize(linkedMapOf("params" to result.normalized()))
    } catch (error: Throwable) {
      logError("invokeSync failed for pageId=$pageId", error)
      // Failures still yield a serialized result, carrying errMsg instead of params.
      BridgeResultSerializer.serialize(linkedMapOf("errMsg" to describeError(error)))
    } finally {
      // invocation finished - release callback ownership
      (callback as? NativeCallbackOwner)?.releaseInvocation()
    }
  }

  /**
   * Both branches use type "return". Success carries params, while failure carries errMsg, and an
   * empty IUniError errMsg falls back to the error's toString.
   */
  private fun deliverResult(callback: JSCallback, result: Any?, error: Any?) {
    callback.invoke(
      if (error == null) {
        linkedMapOf(
          "type" to "return",
          "params" to result.normalized()
        )
      } else {
        linkedMapOf(
          "type" to "return",
          "errMsg" to when (error) {
            is Throwable -> describeError(error)
            is IUniError -> error.errMsg.ifEmpty { error.toString() }
            else -> error.toString()
          }
        )
      }
    )
  }

  /**
   * Unit from methods that return nothing is sent as null.
   */
  private fun Any?.normalized(): Any? = if (this === Unit) null else this

  private fun describeError(error: Throwable): String {
    // Reflection wraps the method's own exception, so this unwraps it and falls back to the cause
    // or to the wrapper itself.
    val target = when (error) {
      is InvocationTargetException -> error.targetException ?: error.cause ?: error
      else -> error
    }
    // Known error types give their message. Anything else gives its full stack trace with the
    // trailing newline trimmed.
    return when (target) {
      is IUniError -> (target as AsyncApiResult).errMsg.ifEmpty { target.toString() }
      is UTSError -> target.message.ifEmpty { target.toString() }
      else -> StringWriter().also { writer ->
        PrintWriter(writer).use { target.printStackTrace(it) }
      }.toString().trimEnd()
    }
  }

  /**
   * Logging failures are swallowed so they cannot break the catch blocks that call this.
   */
  private fun logError(message: String, error: Throwable) {
    try {
      UniLog.e("GenBridgeFacade", message, error)
    } catch (_: Throwable) {
      // ignore logging failures
    }
  }
}
