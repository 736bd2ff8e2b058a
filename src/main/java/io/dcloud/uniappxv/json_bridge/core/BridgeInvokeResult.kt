/*
 * Holds the JSON text and, when present, ArrayBuffer payloads keyed by id.
 */
package io.dcloud.uniappxv.json_bridge.core

import java.nio.ByteBuffer

class BridgeInvokeResult(
    val json: String,
    val buffers: Map<Int, ByteBuffer>? = null,
)
