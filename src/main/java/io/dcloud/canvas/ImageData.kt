/*
 * Image data contract with a width, a height and data as a ByteBuffer.
 */
package io.dcloud.canvas

import java.nio.ByteBuffer

interface ImageData {
    val width: Int

    val height: Int

    val data: ByteBuffer
}
