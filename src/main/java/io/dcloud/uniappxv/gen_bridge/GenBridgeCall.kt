/*
 * Holds one gen bridge invocation and lays out the argument array handed to the UTS method.
 */
package io.dcloud.uniappxv.gen_bridge

import io.dcloud.uniappxv.json_bridge.compat.JSCallback
import io.dcloud.uts.UTSBridge

import java.nio.ByteBuffer

/**
 * Bundles the arguments of a single gen bridge invocation.
 */
internal class GenBridgeCall private constructor(
  val moduleName: String,
  val methodId: Int,
  val instance: Any?,
  val instanceId: Int,
  val params: Array<Any?>,
  val context: GenBridgeConvertContext,
  val promiseCallback: ((Any?, Any?) -> Unit)?,
) {
  /**
   * An empty moduleName fails here, so the facade's null-to-"" mapping surfaces as an
   * IllegalArgumentException that the caller catches.
   */
  init {
    require(moduleName.isNotEmpty()) { "moduleName must not be empty" }
    require(methodId >= 0) { "methodId must not be negative" }
  }

  /**
   * Every value is revived through the shared context first. The final array holds the receiver
   * first, then the promise callback, then the params, and omits any slot that is absent.
   */
  fun toInvocationParams(): Array<Any?> {
    val revivedParams = params.map { GenBridgeValueConverter.revive(it, context) }
    // An explicit instance takes priority over instanceId. An id of zero or below means a static
    // call.
    val receiver = when {
      instance != null -> GenBridgeValueConverter.revive(instance, context)
      instanceId > 0 -> {
        UTSBridge.getJavaScriptClassInstance(instanceId)
          ?: error("UTS instance $instanceId is not registered: moduleName=$moduleName, methodId=$methodId")
      }
      else -> null
    }
    // For example, instanceId 5, a promise callback and two params give a size of 4: [receiver,
    // promise, p0, p1].
    val invokeParams = arrayOfNulls<Any>(revivedParams.size + (if (promiseCallback != null) 1 else 0) + (if (receiver != null) 1 else 0))
    var index = 0
    if (receiver != null) {
      invokeParams[index++] = receiver
    }
    if (promiseCallback != null) {
      invokeParams[index++] = promiseCallback
    }
    revivedParams.forEach { invokeParams[index++] = it }
    return invokeParams
  }

  companion object {
    /**
     * A null params array becomes empty. The callback, retention flag and buffers are bundled into
     * one convert context.
     */
    fun fromArguments(
      moduleName: String,
      methodId: Int,
      instance: Any?,
      instanceId: Int,
      params: Array<Any?>?,
      keepCallbacksAlive: Boolean,
      buffers: Map<Int, ByteBuffer?>?,
      callback: JSCallback?,
      promiseCallback: ((Any?, Any?) -> Unit)?,
    ): GenBridgeCall = GenBridgeCall(
      moduleName = moduleName,
      methodId = methodId,
      instance = instance,
      instanceId = instanceId,
      params = params ?: emptyArray(),
      context = GenBridgeConvertContext(
        callback = callback,
        keepCallbacksAlive = keepCallbacksAlive,
        buffers = buffers,
      ),
      promiseCallback = promiseCallback,
    )
  }
}
