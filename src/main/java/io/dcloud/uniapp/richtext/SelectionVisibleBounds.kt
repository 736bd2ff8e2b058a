package io.dcloud.uniapp.richtext

/**
 * 选区的可见边界。
 */
private data class SelectionVisibleBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
