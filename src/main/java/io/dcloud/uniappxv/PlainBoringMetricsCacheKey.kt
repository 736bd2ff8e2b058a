/*
 * Value-equal cache key made from text, font size bits and line height.
 */
package io.dcloud.uniappxv

internal data class PlainBoringMetricsCacheKey(
    val text: String,
    val fontSizeBits: Int,
    val lineHeight: Int,
)
