/*
 * Immutable record of a pending scroll: a generation, target x and y, and an optional completion
 * callback.
 */
package io.dcloud.uniappxv

data class PendingProgrammaticScrollFrame(
    val generation: Int,
    val targetX: Int,
    val targetY: Int,
    val completion: (() -> Unit)?
)
