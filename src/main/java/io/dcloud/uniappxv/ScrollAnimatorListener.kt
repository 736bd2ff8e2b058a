/*
 * Finishes a scroll animation: it clears the container's animator if it is this one, then
 * schedules the pending scroll to the target only if the animation was not cancelled and no newer
 * scroll generation has started.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.jvm.internal.Ref

internal class ScrollAnimatorListener(
    private val cancelled: Ref.BooleanRef,
    private val scrollView: UniScrollContainer,
    private val generation: Int,
    private val targetX: Int,
    private val targetY: Int,
    private val onComplete: (() -> Unit)?,
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (scrollView.animator === animation) {
            scrollView.animator = null
        }
        // The cancel is seen here because Animator calls onAnimationEnd after onAnimationCancel.
        if (cancelled.element || generation != scrollView.scrollGeneration) {
            return
        }
        scrollView.schedulePendingScroll(generation, targetX, targetY, onComplete)
    }
}
