/*
 * Holds one queued programmatic scroll: its generation, start and target positions, animation
 * settings, an optional callback and a mutable retry count.
 */
package io.dcloud.uniappxv

data class PendingProgrammaticScroll(
    val generation: Int,
    val targetX: Int,
    val targetY: Int,
    val smooth: Boolean,
    val animationDurationMillis: Long,
    val callback: (() -> Unit)?,
    val startX: Int,
    val startY: Int,
    var retryCount: Int = 0
)
