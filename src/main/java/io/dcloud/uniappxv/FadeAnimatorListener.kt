/*
 * Listens to a fade animator: a cancel sets the shared flag; on end it clears the owner's
 * currentAnimator only if it is this animation, and calls onAnimationFinished only when not
 * cancelled and finishOnEnd.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

import kotlin.jvm.internal.Ref

class FadeAnimatorListener(
    private val cancelled: Ref.BooleanRef,
    private val owner: ScrollableView,
    private val finishOnEnd: Boolean
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (owner.currentAnimator === animation) {
            owner.currentAnimator = null
        }
        if (!cancelled.element && finishOnEnd) {
            owner.onAnimationFinished()
        }
    }
}
