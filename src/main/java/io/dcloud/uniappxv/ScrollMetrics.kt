package io.dcloud.uniappxv

/** One scroll event's numbers, in dip. */
data class ScrollMetrics(
    val scrollTop: Float,
    val scrollLeft: Float,
    val scrollHeight: Float,
    val scrollWidth: Float,
    val deltaY: Float,
    val deltaX: Float
)
