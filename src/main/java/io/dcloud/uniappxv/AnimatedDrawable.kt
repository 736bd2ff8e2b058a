/*
 * Plays an animated image as a Drawable: a linear ValueAnimator sweeps over the summed frame time,
 * and its listener maps each time value to a frame index through cumulative end times,
 * invalidating only on a frame change. draw then composes that frame into one reused bitmap, but
 * only when it differs from the last composed frame. The compositor gets no cached bitmaps, so
 * each frame change composes through the backend. Playback needs start(); images with fewer than
 * two frames stay on frame 0.
 */
package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.animated.base.AnimatedImageResult
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil

/** Plays a decoded animated image (GIF, animated WebP): composes each frame when its time comes and draws it. */
class AnimatedDrawable(result: AnimatedImageResult) : Drawable(), Animatable {
    private val image = result.image
    private val backend = AnimatedDrawableBackendImpl(
        AnimatedDrawableUtil(), result, Rect(0, 0, image.width, image.height), false
    )
    private val compositor = AnimatedImageCompositor(backend, true, object : AnimatedImageCompositor.Callback {
        override fun onIntermediateResult(frameNumber: Int, bitmap: Bitmap) {
        }

        override fun getCachedBitmap(frameNumber: Int): CloseableReference<Bitmap>? = null
    })
    private val frameBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    private val frameEnds = IntArray(image.frameCount)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private var renderedFrame = -1
    private var currentFrame = 0
    private val animator: ValueAnimator

    init {
        var total = 0
        val durations = image.frameDurations
        for (i in frameEnds.indices) {
            // A missing duration defaults to 100 ms, and every duration is raised to at least 10
            // ms; durations [0, 50] give ends [10, 60].
            total += durations.getOrElse(i) { 100 }.coerceAtLeast(10)
            frameEnds[i] = total
        }
        // Coercing to 1 keeps the range and duration nonzero when there are no frames.
        animator = ValueAnimator.ofInt(0, total.coerceAtLeast(1)).apply {
            duration = total.toLong().coerceAtLeast(1L)
            interpolator = LinearInterpolator()
            // A loopCount of 0 loops forever; a loopCount of 3 gives repeatCount 2, which is three
            // plays in all.
            repeatCount = if (image.loopCount == 0) ValueAnimator.INFINITE else (image.loopCount - 1).coerceAtLeast(0)
            addUpdateListener {
                val time = it.animatedValue as Int
                // Takes the first frame whose end exceeds the time: with ends [10, 60], time 10
                // gives frame 1, and the final value 60 matches no end, so it falls back to the
                // last frame.
                val frame = frameEnds.indexOfFirst { end -> time < end }.let { index -> if (index < 0) frameEnds.size - 1 else index }
                if (frame != currentFrame) {
                    currentFrame = frame
                    invalidateSelf()
                }
            }
        }
    }

    override fun draw(canvas: Canvas) {
        if (frameEnds.isEmpty()) return
        // renderedFrame starts at -1, so the first draw always composes.
        if (renderedFrame != currentFrame) {
            compositor.renderFrame(currentFrame, frameBitmap)
            renderedFrame = currentFrame
        }
        // The frame is scaled to the drawable's bounds.
        canvas.drawBitmap(frameBitmap, null, bounds, paint)
    }

    override fun getIntrinsicWidth(): Int = image.width

    override fun getIntrinsicHeight(): Int = image.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        if (!animator.isStarted && frameEnds.size > 1) animator.start()
    }

    override fun stop() {
        // currentFrame keeps its value, so the drawable stays on the frame it reached.
        animator.cancel()
    }

    override fun isRunning(): Boolean = animator.isRunning
}
