/*
 * Settings for a single invocation that are passed to every revive call: the JS callback, the
 * retention flag and the indexed buffers.
 */
package io.dcloud.uniappxv.gen_bridge

import io.dcloud.uniappxv.json_bridge.compat.JSCallback

import java.nio.ByteBuffer

internal data class GenBridgeConvertContext(
  val callback: JSCallback? = null,
  val keepCallbacksAlive: Boolean = false,
  val buffers: Map<Int, ByteBuffer?>? = null,
)
