/*
 * Immutable record of a tag with a count and a duration in nanoseconds.
 */
package io.dcloud.uniappxv

data class QueueProfile(
    val tag: String,
    val count: Int,
    val durationNanos: Long
)
