// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS ArrayBuffer over a ByteBuffer.
package io.dcloud.uts

import java.nio.ByteBuffer

class ArrayBuffer private constructor(private val buffer: ByteBuffer) {
    fun toByteBuffer(): ByteBuffer = buffer

    companion object {
        fun fromByteBuffer(buffer: ByteBuffer): ArrayBuffer = ArrayBuffer(buffer)
    }
}
