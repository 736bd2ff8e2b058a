/*
 * Reads little-endian integers, floats, raw bytes, UTF-8 strings and sub-readers from a window of
 * a byte array, moving one cursor forward after each read. Every read first calls ensureAvailable,
 * so no read goes past limit, even when limit is below the array's end. readSlice hands out a
 * child reader over the next bytes and moves this cursor past them.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderBinaryReader(
    private val bytes: ByteArray,
    startOffset: Int = 0,
    private val limit: Int = bytes.size
) {
    private var position = startOffset

    fun remaining(): Int = limit - position

    private fun ensureAvailable(byteCount: Int, context: String) {
        // A negative count also fails, and check throws IllegalStateException before the cursor
        // moves.
        check(byteCount >= 0 && byteCount <= remaining()) {
            "Template render reader is out of range in $context."
        }
    }

    fun readU8(): Int {
        ensureAvailable(1, "readU8")
        // The mask undoes Byte's sign extension, so byte -1 gives 255.
        val value = bytes[position].toInt() and 0xFF
        position += 1
        return value
    }

    fun readU16(): Int {
        ensureAvailable(2, "readU16")
        val value = (bytes[position].toInt() and 0xFF) or
            ((bytes[position + 1].toInt() and 0xFF) shl 8)
        position += 2
        return value
    }

    fun readU32(): Long {
        ensureAvailable(4, "readU32")
        val value = (bytes[position].toLong() and 0xFFL) or
            ((bytes[position + 1].toLong() and 0xFFL) shl 8) or
            ((bytes[position + 2].toLong() and 0xFFL) shl 16) or
            ((bytes[position + 3].toLong() and 0xFFL) shl 24)
        position += 4
        return value
    }

    /**
     * Reinterprets the 16 bits as signed, so 0xFFFF gives -1.
     */
    fun readI16(): Int = readU16().toShort().toInt()

    /**
     * Keeps the low 32 bits, so 0xFFFFFFFF gives -1.
     */
    fun readI32(): Int = readU32().toInt()

    fun readF32(): Float = Float.fromBits(readI32())

    fun readF64(): Double {
        ensureAvailable(8, "readF64")
        val value = (bytes[position].toLong() and 0xFFL) or
            ((bytes[position + 1].toLong() and 0xFFL) shl 8) or
            ((bytes[position + 2].toLong() and 0xFFL) shl 16) or
            ((bytes[position + 3].toLong() and 0xFFL) shl 24) or
            ((bytes[position + 4].toLong() and 0xFFL) shl 32) or
            ((bytes[position + 5].toLong() and 0xFFL) shl 40) or
            ((bytes[position + 6].toLong() and 0xFFL) shl 48) or
            ((bytes[position + 7].toLong() and 0xFFL) shl 56)
        position += 8
        return Double.fromBits(value)
    }

    fun readBytes(byteCount: Int): ByteArray {
        ensureAvailable(byteCount, "readBytes")
        // The copy does not change when the source array changes.
        val value = bytes.copyOfRange(position, position + byteCount)
        position += byteCount
        return value
    }

    fun readSlice(byteCount: Int): TemplateRenderBinaryReader {
        ensureAvailable(byteCount, "readSlice")
        // The child shares the array without copying and has its own cursor, bounded by the slice
        // end.
        return TemplateRenderBinaryReader(bytes, position, position + byteCount).also {
            position += byteCount
        }
    }

    fun readString(byteCount: Int): String {
        ensureAvailable(byteCount, "readString")
        val startIndex = position
        val endIndex = startIndex + byteCount
        position = endIndex
        // Kotlin decodes UTF-8 here and replaces malformed sequences instead of throwing.
        return bytes.decodeToString(startIndex, endIndex)
    }
}
