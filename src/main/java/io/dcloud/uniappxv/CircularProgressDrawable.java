/*
 * Draws an animated circular spinner: an arc whose ends grow and shrink while the ring rotates,
 * with an optional arrowhead at the arc's end. One ValueAnimator repeats from 0 to 1 without end.
 * On each frame, onAnimationUpdate sets the color, and updateAnimation turns progress into trim
 * ends, a rotation offset and a canvas rotation. draw converts those values into angles. start
 * either runs a 666 ms catch-up from the current arc or resets the ring and runs 1332 ms cycles,
 * and stop cancels and resets. All per-ring values live in the shared spinnerState.
 */
package io.dcloud.uniappxv;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public final class CircularProgressDrawable extends Drawable implements Animatable {

    public final Resources resources;
    public final SpinnerRingState spinnerState;

    public ValueAnimator animator;
    /**
     * When true, updateAnimation runs the catch-up branch instead of the normal grow and shrink
     * cycle. start sets it whenever the arc is not collapsed.
     */
    public boolean restarting;

    public float rotation;
    /**
     * updateAnimation adds this to progress before scaling by 216 degrees, so it shifts the whole
     * group rotation.
     */
    public float baseRotation;

    /**
     * A one-color palette, so by default interpolateColor blends the color with itself and the
     * spinner never changes hue.
     */
    public static final int[] defaultColors = new int[]{-16777216};
    /**
     * Default stroke width in pixels, applied to both the ring state and the arc paint.
     */
    private static final float strokeInset = 2.5f;

    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

    public CircularProgressDrawable(Context context) {
        super();
        this.resources = context.getResources();
        this.spinnerState = new SpinnerRingState();
        this.spinnerState.colors = defaultColors;
        this.spinnerState.colorIndex = 0;
        this.spinnerState.currentColor = defaultColors[0];
        this.spinnerState.strokeWidth = strokeInset;
        this.spinnerState.arcPaint.setStrokeWidth(strokeInset);
        invalidateSelf();
        setupAnimator();
    }

    public void setupAnimator() {
        SpinnerRingState ring = spinnerState;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Each frame passes the same shared ring, so color and geometry are updated before the
        // drawable invalidates itself.
        animator.addUpdateListener(animation -> onAnimationUpdate(this, ring, animation));

        animator.setRepeatCount(ValueAnimator.INFINITE); // 无限重复动画
        animator.setRepeatMode(ValueAnimator.RESTART); // 动画重启模式

        animator.setInterpolator(linearInterpolator); // 设置线性插值器
        animator.addListener(new SpinnerAnimatorListener(this, ring)); // 添加动画监听

        this.animator = animator; // 将动画器实例赋值给成员变量

    }

    /**
     * progress runs from 0 to 1 within one cycle. Over a normal cycle, trimEnd first grows from
     * trimStartBase+0.01 to trimStartBase+0.8. Then trimStart chases it, and at progress 1 the arc
     * spans only 0.01. rotationOffset rises by 0.21 over the cycle, and with baseRotation 0 the
     * canvas rotation goes from 0 to 216 degrees.
     */
    public void updateAnimation(float progress, SpinnerRingState ring, boolean initial) {
        //处理动画更新
        if (restarting) {
            interpolateColor(progress, ring);
            // Catch-up target: for example, rotationBase 0.5 gives floor(0.625)+1 = 1, so
            // rotationOffset moves from 0.5 to 1.0. Over the same span, trimStart slides to
            // trimEndBase-0.01, shrinking the arc to 0.01.
            float base = (float) Math.floor(ring.rotationBase / 0.8f) + 1f;
            ring.trimStart = (ring.trimEndBase - 0.01f - ring.trimStartBase) * progress + ring.trimStartBase;
            ring.trimEnd = ring.trimEndBase;
            ring.rotationOffset = (base - ring.rotationBase) * progress + ring.rotationBase;
            return;
        }
        // A frame at exactly 1 that is not an initial call leaves the previous geometry in place.
        if (progress == 1f && !initial) { // 判断进度是否满且非初始状态
            return;
        }
        float rotationBase = ring.rotationBase;
        float trimStartBase = ring.trimStartBase;
        float trimPath;
        if (progress < 0.5f) {
            // 第一阶段：弧尾不动，弧头向前延伸
            trimPath = 0.01f + fastOutSlowInInterpolator.getInterpolation(progress / 0.5f) * 0.79f + trimStartBase;
        } else {
            // 第二阶段：弧头不动，弧尾向前追赶
            float weight = (1 - fastOutSlowInInterpolator.getInterpolation((progress - 0.5f) / 0.5f)) * 0.79f + 0.01f;

            // The head stays at trimStartBase+0.79 while the tail trails it by weight. weight
            // falls from 0.80 at progress 0.5 to 0.01 at progress 1, so the tail moves from
            // base-0.01 to base+0.78.
            trimPath = trimStartBase + 0.79f;
            trimStartBase = trimPath - weight;
        }

        // 更新 rotationOffset，旋转角度随着进度增大
        float rotationOffset = rotationBase + 0.20999998f * progress;

        // 更新旋转角度，使动画不断旋转
        float groupRotation = (progress + baseRotation) * 216.0f;

        ring.trimStart = trimStartBase;
        ring.trimEnd = trimPath;
        ring.rotationOffset = rotationOffset;

        rotation = groupRotation;

    }

    /**
     * Reads the animated float and updates the color, then the geometry (never as an initial
     * call). It then invalidates so that draw runs with the new state.
     */
    public static void onAnimationUpdate(CircularProgressDrawable drawable, SpinnerRingState ring, ValueAnimator animator) {
        // 获取动画值，并转换为Float
        Object animatedValue = animator.getAnimatedValue();
        float f = (Float) animatedValue;

        drawable.interpolateColor(f, ring);

        drawable.updateAnimation(f, ring, false);
        drawable.invalidateSelf();
    }

    /**
     * Only in the last quarter of a cycle is each ARGB channel blended linearly toward the next
     * palette color, wrapping at the end of the palette. For example, progress 0.875 gives t =
     * 0.5, halfway. Channel values are truncated by the int cast. Earlier progress uses the plain
     * current palette color.
     */
    public static void interpolateColor(float progress, SpinnerRingState ring) {
        if (progress > 0.75f) {
            float t = (progress - 0.75f) / (1f - 0.75f); // (progress - 0.75) / 0.25
            int[] colors = ring.colors;
            int index = ring.colorIndex;
            int startColor = colors[index];
            int endColor = colors[(index + 1) % colors.length];

            int startA = (startColor >> 24) & 0xff;
            int startR = (startColor >> 16) & 0xff;
            int startG = (startColor >> 8) & 0xff;
            int startB = startColor & 0xff;

            int endA = (endColor >> 24) & 0xff;
            int endR = (endColor >> 16) & 0xff;
            int endG = (endColor >> 8) & 0xff;
            int endB = endColor & 0xff;

            int a = startA + (int) (t * (endA - startA));
            int r = startR + (int) (t * (endR - startR));
            int g = startG + (int) (t * (endG - startG));
            int b = startB + (int) (t * (endB - startB));

            ring.currentColor = (a << 24) | (r << 16) | (g << 8) | b;
            return;
        }
        ring.currentColor = ring.colors[ring.colorIndex];
    }


    /**
     * Trim fractions and rotationOffset are measured in turns and converted to degrees. For
     * example, trimStart 0.1, trimEnd 0.6 and rotationOffset 0.2 give a start of 108 degrees and a
     * sweep of 180 degrees.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds(); // Rect can not be null
        int saveCount = canvas.save();
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        SpinnerRingState ring = spinnerState;
        updateRingGeometry(ring, bounds);
        RectF arcBounds = ring.arcBounds;
        float startAngle = (ring.trimStart + ring.rotationOffset) * 360;
        float sweepAngle = (ring.trimEnd + ring.rotationOffset) * 360 - startAngle;
        ring.arcPaint.setColor(ring.currentColor);
        // Setting alpha after the color replaces the color's own alpha channel with ring.alpha.
        ring.arcPaint.setAlpha(ring.alpha);
        float inset = ring.strokeWidth / 2.0f;
        // arcBounds is shared and reused on every draw. It is inset by half the stroke for the
        // background circle and then grown back by the same amount before the arc is drawn, so the
        // arc uses the full bounds.
        arcBounds.inset(inset, inset);
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2.0f, ring.circlePaint);
        arcBounds.inset(-inset, -inset);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, ring.arcPaint);
        // The triangle is built at the origin with width arrowWidth*arrowScale and moved to the
        // ring's right edge, which is angle 0. The canvas is then rotated to the arc's end angle,
        // startAngle+sweepAngle. The Path is created once and reset on later draws.
        if (ring.arrowEnabled) {
            if (ring.arrowPath == null) {
                ring.arrowPath = new Path();
                ring.arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                ring.arrowPath.reset();
            }
            float radius = Math.min(arcBounds.width(), arcBounds.height()) / 2.0f;
            float halfArrowWidth = ring.arrowWidth * ring.arrowScale / 2.0f;
            Path arrow = ring.arrowPath;
            arrow.moveTo(0.0f, 0.0f);
            arrow.lineTo(ring.arrowWidth * ring.arrowScale, 0.0f);
            arrow.lineTo(ring.arrowWidth * ring.arrowScale / 2, ring.arrowHeight * ring.arrowScale);
            arrow.offset(arcBounds.centerX() + radius - halfArrowWidth, ring.strokeWidth / 2.0f + arcBounds.centerY());
            arrow.close();
            ring.arrowPaint.setColor(ring.currentColor);
            ring.arrowPaint.setAlpha(ring.alpha);
            canvas.save();
            canvas.rotate(startAngle + sweepAngle, arcBounds.centerX(), arcBounds.centerY());
            canvas.drawPath(arrow, ring.arrowPaint);
            canvas.restore();
        }
        // Undoes the group rotation and the nested arrow save in one step.
        canvas.restoreToCount(saveCount);
    }

    /**
     * With a positive ringRadius, the radius is ringRadius plus half the stroke. Otherwise the
     * ring fits inside the bounds: half the smaller side minus the larger of half the arrow width
     * and half the stroke. For example, 100x80 bounds, stroke 2.5 and a smaller arrow give 40-1.25
     * = 38.75.
     */
    private void updateRingGeometry(final SpinnerRingState ring, Rect bounds) {
        RectF arcBounds = ring.arcBounds;
        float radius = ring.ringRadius + ring.strokeWidth / 2f;
        if (ring.ringRadius <= 0) {
            radius =
                    Math.min(bounds.width(), bounds.height()) / 2.0f
                            - Math.max(
                            (ring.arrowWidth * ring.arrowScale) / 2.0f, ring.strokeWidth / 2.0f);
        }
        arcBounds.set(
                bounds.centerX() - radius,
                bounds.centerY() - radius,
                bounds.centerX() + radius,
                bounds.centerY() + radius);
    }


    @Override
    public void setAlpha(int alpha) {
        // Stored in the ring and applied to the arc and arrow paints at draw time, not to the
        // background circle paint.
        spinnerState.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return spinnerState.alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the arc paint gets the filter; the circle and arrow paints keep drawing unfiltered.
        spinnerState.arcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the current alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        ValueAnimator local = animator;
        return local != null && local.isRunning();
    }

    @Override
    public void start() {
        Animator anim = animator;
        if (anim != null) {
            anim.cancel();
        }
        SpinnerRingState ring = spinnerState;
        // The current trims and offset are saved as bases first, because both branches below
        // animate from them.
        ring.trimStartBase = ring.trimStart;
        ring.trimEndBase = ring.trimEnd;
        ring.rotationBase = ring.rotationOffset;
        float end = ring.trimEndBase;
        float start = ring.trimStartBase;
        // A visible arc (the ends differ) is first collapsed by a catch-up pass that runs half the
        // length of a full cycle. A collapsed arc is fully reset and runs full 1332 ms cycles.
        if (end != start) {
            restarting = true;
            Animator restartAnim = animator;
            if (restartAnim != null) {
                restartAnim.setDuration(666);
            }
            Animator startIfReady = animator;
            if (startIfReady != null) {
                startIfReady.start();
            }
            return;
        }
        ring.colorIndex = 0;
        ring.currentColor = ring.colors[0];
        ring.trimStartBase = 0f;
        ring.trimEndBase = 0f;
        ring.rotationBase = 0f;
        ring.trimStart = 0f;
        ring.trimEnd = 0f;
        ring.rotationOffset = 0f;
        Animator fullDurationAnim = animator;
        if (fullDurationAnim != null) {
            fullDurationAnim.setDuration(1332);
        }
        Animator launch = animator;
        if (launch != null) {
            launch.start();
        }
    }

    @Override
    public void stop() {
        Animator anim = animator;
        if (anim != null) {
            anim.cancel();
        }
        rotation = 0f;
        SpinnerRingState r = spinnerState;
        r.arrowEnabled = false;
        r.colorIndex = 0;
        r.currentColor = r.colors[0];
        r.trimStartBase = 0f;
        r.trimEndBase = 0f;
        r.rotationBase = 0f;
        r.trimStart = 0f;
        r.trimEnd = 0f;
        r.rotationOffset = 0f;
        invalidateSelf();
    }

}
