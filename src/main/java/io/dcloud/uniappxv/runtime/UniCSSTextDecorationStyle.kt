/*
 * Holds four mutable integers for a text decoration: line, color, style and thickness, compared by
 * value as a data class.
 */
package io.dcloud.uniappxv.runtime

data class UniCSSTextDecorationStyle(
    var line: Int,
    var color: Int,
    var style: Int,
    var thickness: Int,
)
