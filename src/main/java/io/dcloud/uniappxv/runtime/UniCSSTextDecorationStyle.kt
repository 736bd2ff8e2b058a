/*
 * Groups a text decoration's line, color integer, style and thickness into one mutable value.
 */
package io.dcloud.uniappxv.runtime

data class UniCSSTextDecorationStyle(
    var line: UniCSSTextDecorationLineType,
    var color: Int,
    var style: UniCSSTextDecorationStyleType,
    var thickness: UniCSSTextDecorationThicknessType,
)
