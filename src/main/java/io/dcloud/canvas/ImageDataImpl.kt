/*
 * Stores the ImageData fields, and byteBuffer is another getter for the same data buffer.
 */
package io.dcloud.canvas

import java.nio.ByteBuffer

class ImageDataImpl(
    override val data: ByteBuffer,
    override val width: Int,
    override val height: Int
) : ImageData {

    val byteBuffer: ByteBuffer
        get() = data
}
