/*
 * Decodes a const pool from a byte payload. The payload holds a 32-bit unsigned count, followed by
 * that many tagged values. Each value is a one-byte kind from TemplateRenderConstPoolValueKind,
 * followed by its data. Arrays recurse into readConstPoolValue, so how deep values nest depends
 * only on the payload. After the last value the reader must be fully consumed, or decoding fails.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.io.Serializable

internal fun readConstPoolValue(reader: TemplateRenderBinaryReader): Serializable? {
  return when (reader.readU8()) {
    TemplateRenderConstPoolValueKind.NULL_VALUE -> null
    TemplateRenderConstPoolValueKind.FALSE_VALUE -> false
    TemplateRenderConstPoolValueKind.TRUE_VALUE -> true
    TemplateRenderConstPoolValueKind.INT32_VALUE -> reader.readI32()
    TemplateRenderConstPoolValueKind.FLOAT64_VALUE -> reader.readF64()
    // A string value is a 32-bit length prefix followed by the string data read with that length.
    TemplateRenderConstPoolValueKind.STRING_VALUE -> reader.readString(reader.readU32().toInt())
    TemplateRenderConstPoolValueKind.INT32_ARRAY_VALUE -> {
      val itemCount = reader.readU32().toInt()
      ArrayList<Any?>(itemCount).apply {
        repeat(itemCount) {
          add(reader.readI32())
        }
      }
    }
    // A mixed array recurses for each item. For example, a count of 2 with items tagged 3 and 0
    // yields a list of one Int and one null.
    TemplateRenderConstPoolValueKind.ARRAY_VALUE -> {
      val itemCount = reader.readU32().toInt()
      ArrayList<Any?>(itemCount).apply {
        repeat(itemCount) {
          add(readConstPoolValue(reader))
        }
      }
    }
    TemplateRenderConstPoolValueKind.RESERVED_OBJECT_VALUE -> {
      error("Template render const pool object values are not supported in runtime binary decode.")
    }
    TemplateRenderConstPoolValueKind.NAN_VALUE -> Double.NaN
    TemplateRenderConstPoolValueKind.POSITIVE_INFINITY_VALUE -> Double.POSITIVE_INFINITY
    TemplateRenderConstPoolValueKind.NEGATIVE_INFINITY_VALUE -> Double.NEGATIVE_INFINITY
    else -> error("Unsupported template render KT const-pool value kind.")
  }
}

internal fun decodeTemplateRenderConstPool(payload: ByteArray): List<Any?> =
  decodeTemplateRenderConstPool(TemplateRenderBinaryReader(payload))

internal fun decodeTemplateRenderConstPool(reader: TemplateRenderBinaryReader): List<Any?> =
  reader
    .readU32()
    .toInt()
    .let { itemCount ->
      ArrayList<Any?>(itemCount).apply {
        repeat(itemCount) {
          add(readConstPoolValue(reader))
        }
      }
    }.also {
      // This check runs after all items are read, so extra bytes after an otherwise valid pool
      // still throw IllegalStateException.
      check(reader.remaining() == 0) { "Template render runtime const-pool payload has trailing bytes." }
    }
