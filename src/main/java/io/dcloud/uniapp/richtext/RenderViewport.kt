/*
 * Holds pixel scroll offsets and viewport sizes; the draw sizes default to the visible sizes.
 */
package io.dcloud.uniapp.richtext

data class RenderViewport(
    val scrollXPx: Int,
    val scrollPx: Int,
    val widthPx: Int,
    val heightPx: Int,
    val drawHeightPx: Int = heightPx,
    val drawWidthPx: Int = widthPx,
)
