package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import io.dcloud.uniappxv.app.R

enum class AnimateType {
    SHOW,
    HIDE
}

interface AnimateCallback {
    fun onStart(state: AnimateType?)
    fun onAnimating(state: AnimateType?, progress: Float, targetProgress: Float)
    fun onEnd(state: AnimateType?, target: View?)
}

/**
 * Page transitions. [enterAnimation]/[exitAnimation] give the activity animations (`R.anim.uni_app_x_*` of the packaged
 * table: aapt keeps type 0x01 for attr, so the hand-written R's anim ids are not in it) of the page
 * that comes in and the page that goes out when a page opens (kind 1) or closes (kind 2); [animate] plays the same
 * transitions on a dialog page's view.
 */
object PageAnimator {
    private const val OPEN = 1

    /** The transition family and, for slides, the edge: the opening type of [type], closing types mapped back. */
    private fun openingType(type: Int): Int = when (type) {
        in 9..16 -> type - 8
        in 1..8 -> type
        AnimationTypes.NONE -> AnimationTypes.NONE
        else -> 1
    }

    private fun pick(delay: Int, d50: Int, d150: Int, d300: Int): Int = when {
        delay <= 0 -> 0
        delay <= 50 -> d50
        delay <= 150 -> d150
        else -> d300
    }

    private fun slideIn(edge: Int, delay: Int) = when (edge) {
        1 -> pick(delay, R.anim.uni_app_x_slide_in_right_d50, R.anim.uni_app_x_slide_in_right_d150, R.anim.uni_app_x_slide_in_right_d300)
        2 -> pick(delay, R.anim.uni_app_x_slide_in_left_d50, R.anim.uni_app_x_slide_in_left_d150, R.anim.uni_app_x_slide_in_left_d300)
        3 -> pick(delay, R.anim.uni_app_x_slide_in_top_d50, R.anim.uni_app_x_slide_in_top_d150, R.anim.uni_app_x_slide_in_top_d300)
        else -> pick(delay, R.anim.uni_app_x_slide_in_bottom_d50, R.anim.uni_app_x_slide_in_bottom_d150, R.anim.uni_app_x_slide_in_bottom_d300)
    }

    private fun slideOut(edge: Int, delay: Int) = when (edge) {
        1 -> pick(delay, R.anim.uni_app_x_slide_out_right_d50, R.anim.uni_app_x_slide_out_right_d150, R.anim.uni_app_x_slide_out_right_d300)
        2 -> pick(delay, R.anim.uni_app_x_slide_out_left_d50, R.anim.uni_app_x_slide_out_left_d150, R.anim.uni_app_x_slide_out_left_d300)
        3 -> pick(delay, R.anim.uni_app_x_slide_out_top_d50, R.anim.uni_app_x_slide_out_top_d150, R.anim.uni_app_x_slide_out_top_d300)
        else -> pick(delay, R.anim.uni_app_x_slide_out_bottom_d50, R.anim.uni_app_x_slide_out_bottom_d150, R.anim.uni_app_x_slide_out_bottom_d300)
    }

    /** The animation of the page that comes to the front. */
    fun enterAnimation(kind: Int, type: Int, delay: Int): Int {
        val t = openingType(type)
        if (kind == OPEN) return when (t) {
            in 1..4 -> slideIn(t, delay)
            5 -> pick(delay, R.anim.uni_app_x_fade_in_d50, R.anim.uni_app_x_fade_in_d150, R.anim.uni_app_x_fade_in_d300)
            6 -> pick(delay, R.anim.uni_app_x_zoom_out_d50, R.anim.uni_app_x_zoom_out_d150, R.anim.uni_app_x_zoom_out_d300)
            7 -> pick(delay, R.anim.uni_app_x_zoom_fade_out_d50, R.anim.uni_app_x_zoom_fade_out_d150, R.anim.uni_app_x_zoom_fade_out_d300)
            8 -> pick(delay, R.anim.uni_app_x_pop_in_enter_d50, R.anim.uni_app_x_pop_in_enter_d150, R.anim.uni_app_x_pop_in_enter_d300)
            else -> 0
        }
        return staticOrPop(t, delay, R.anim.uni_app_x_pop_out_reenter_d50, R.anim.uni_app_x_pop_out_reenter_d150, R.anim.uni_app_x_pop_out_reenter_d300)
    }

    /** The animation of the page that goes behind (opening) or away (closing). */
    fun exitAnimation(kind: Int, type: Int, delay: Int): Int {
        val t = openingType(type)
        if (kind == OPEN) {
            return staticOrPop(t, delay, R.anim.uni_app_x_pop_in_exit_d50, R.anim.uni_app_x_pop_in_exit_d150, R.anim.uni_app_x_pop_in_exit_d300)
        }
        return when (t) {
            in 1..4 -> slideOut(t, delay)
            5 -> pick(delay, R.anim.uni_app_x_fade_out_d50, R.anim.uni_app_x_fade_out_d150, R.anim.uni_app_x_fade_out_d300)
            6 -> pick(delay, R.anim.uni_app_x_zoom_in_d50, R.anim.uni_app_x_zoom_in_d150, R.anim.uni_app_x_zoom_in_d300)
            7 -> pick(delay, R.anim.uni_app_x_zoom_fade_in_d50, R.anim.uni_app_x_zoom_fade_in_d150, R.anim.uni_app_x_zoom_fade_in_d300)
            8 -> pick(delay, R.anim.uni_app_x_pop_out_return_d50, R.anim.uni_app_x_pop_out_return_d150, R.anim.uni_app_x_pop_out_return_d300)
            else -> 0
        }
    }

    /** The page behind stays in place, but for pop, whose page behind moves too. */
    private fun staticOrPop(t: Int, delay: Int, pop50: Int, pop150: Int, pop300: Int): Int = when (t) {
        in 1..4 -> pick(delay, R.anim.uni_app_x_slide_static_d50, R.anim.uni_app_x_slide_static_d150, R.anim.uni_app_x_slide_static_d300)
        5 -> pick(delay, R.anim.uni_app_x_fade_static_d50, R.anim.uni_app_x_fade_static_d150, R.anim.uni_app_x_fade_static_d300)
        6, 7 -> pick(delay, R.anim.uni_app_x_zoom_static_d50, R.anim.uni_app_x_zoom_static_d150, R.anim.uni_app_x_zoom_static_d300)
        8 -> pick(delay, pop50, pop150, pop300)
        else -> 0
    }

    /** Plays the transition of [type] on [view]: in for kind 1, out for kind 2. */
    fun animate(kind: Int, view: View, type: Int, duration: Long, callback: AnimateCallback) {
        val state = if (kind == OPEN) AnimateType.SHOW else AnimateType.HIDE
        val t = openingType(type)
        view.visibility = View.VISIBLE
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(if (t == AnimationTypes.NONE) 0 else duration)
        animator.addUpdateListener {
            val progress = it.animatedFraction
            // 1 is the page fully shown, 0 fully gone
            val shown = if (kind == OPEN) progress else 1f - progress
            when (t) {
                1 -> view.translationX = (1f - shown) * view.width
                2 -> view.translationX = -(1f - shown) * view.width
                3 -> view.translationY = -(1f - shown) * view.height
                4 -> view.translationY = (1f - shown) * view.height
                5 -> view.alpha = shown
                6, 7, 8 -> {
                    val scale = 0.8f + 0.2f * shown
                    view.scaleX = scale
                    view.scaleY = scale
                    if (t != 6) view.alpha = shown
                }
            }
            callback.onAnimating(state, progress, 1f)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                callback.onStart(state)
            }

            override fun onAnimationEnd(animation: Animator) {
                callback.onEnd(state, view)
            }
        })
        animator.start()
    }
}
