/*
 * Draws a 300-degree arc whose start angle a repeating ValueAnimator drives. Each frame stores the
 * angle and invalidates, so onDraw redraws the arc rotated. startLoading, setPaused and
 * stopLoading all steer that one animator, and detaching from the window cancels it.
 */
package io.dcloud.uniappxv.runtime.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/** A loading ring: an open arc that spins while loading and holds still while paused. */
class RingLoadingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.BLACK
    }
    private val arcBounds = RectF()
    private var spinAngle = 0f
    private var paused = false
    /**
     * One full turn every 800 ms at constant speed, repeating without end, so the jump from 360
     * back to 0 is not visible.
     */
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            spinAngle = it.animatedValue as Float
            invalidate()
        }
    }

    fun setRingColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
        if (paused) {
            animator.pause()
        } else if (animator.isPaused) {
            animator.resume()
        }
    }

    fun startLoading() {
        paused = false
        // Starts only when not started, so a second startLoading does not restart the spin from 0;
        // it only resumes a pause.
        if (!animator.isStarted) {
            animator.start()
        } else if (animator.isPaused) {
            animator.resume()
        }
    }

    fun stopLoading() {
        animator.cancel()
        spinAngle = 0f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is a tenth of the shorter side, and the bounds are inset by one full stroke.
        // For a 100×100 view, the stroke is 10 and the bounds run from 10 to 90. At angle 0 the
        // arc starts at 12 o'clock, leaving a 60-degree gap.
        val stroke = width.coerceAtMost(height) / 10f
        paint.strokeWidth = stroke
        arcBounds.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(arcBounds, spinAngle - 90f, 300f, false, paint)
    }
}
