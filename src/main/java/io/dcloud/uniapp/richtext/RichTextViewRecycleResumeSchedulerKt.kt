/*
 * Ranks a view for recycle resume by its position against the viewport. Visible views score from
 * 2,000,000 up, with views nearer the center scoring higher. Views within one viewport height
 * score from 1,000,000 up. Farther views, or a viewport with no height, score 0.
 */
@file:JvmName("RichTextViewRecycleResumeSchedulerKt")

package io.dcloud.uniapp.richtext

import kotlin.math.abs

private const val VISIBLE_RESUME_PRIORITY_BASE = 2_000_000
private const val NEAR_RESUME_PRIORITY_BASE = 1_000_000

fun calculateRecycleResumeViewportPriority(
    viewTop: Int,
    viewBottom: Int,
    viewportTop: Int,
    viewportBottom: Int,
    directlyVisible: Boolean
): Int {
    val viewportHeight = viewportBottom - viewportTop
    if (viewportHeight <= 0) return 0
    val safeBottom = viewBottom.coerceAtLeast(viewTop)
    val distanceToViewport = when {
        safeBottom < viewportTop -> viewportTop - safeBottom
        viewTop > viewportBottom -> viewTop - viewportBottom
        else -> 0
    }
    // Example with a viewport of 0..1000: a hidden view at 1200..1400 is 200 away and scores
    // 1,000,800. A view at 400..600 sits at the center and scores 2,001,000. A directly visible
    // view skips this branch even when it lies outside.
    if (!directlyVisible && distanceToViewport != 0) {
        if (distanceToViewport > viewportHeight) {
            return 0
        }
        return NEAR_RESUME_PRIORITY_BASE + viewportHeight - distanceToViewport
    }

    val clippedTop = viewTop
    val clippedBottom = safeBottom
    val clippedCenter = clippedTop + (clippedBottom - clippedTop) / 2
    val viewportCenter = viewportTop + viewportHeight / 2
    val centerDistance = abs(clippedCenter - viewportCenter).coerceAtMost(viewportHeight)
    return VISIBLE_RESUME_PRIORITY_BASE + viewportHeight - centerDistance
}
