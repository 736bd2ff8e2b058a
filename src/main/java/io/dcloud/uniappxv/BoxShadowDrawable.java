/*
 * Paints a shadow inside a rounded rectangle as four edge bands, taking offset, spread, blur and
 * color from the public shadow field. Each band runs from one edge of the bounds to an inner
 * rectangle moved by the offset and shrunk by the spread. Everything is clipped to the rounded
 * bounds, so nothing lands outside them. Changing shadow or cornerRadii does not invalidate by
 * itself, unlike setAlpha and setColorFilter, which both act on the one shared paint.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

public final class BoxShadowDrawable extends Drawable {

    /**
     * Eight values, an x and y radius for each corner in turn as Path.addRoundRect expects; all
     * zero gives square corners.
     */
    public float[] cornerRadii;
    public final Paint paint;

    public UniNativeBoxShadow shadow = new UniNativeBoxShadow();

    public BoxShadowDrawable() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;
        this.cornerRadii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        // Drawing is skipped only when blur is zero or less and spread and both offsets are
        // exactly zero; a positive blur alone still draws.
        boolean shouldDrawDropShadow = !(this.shadow.getBlurRadius() <= 0.0f && this.shadow.getSpreadRadius() == 0.0f && this.shadow.getOffsetX() == 0.0f && this.shadow.getOffsetY() == 0.0f);
        if (getBounds().isEmpty() || !shouldDrawDropShadow) {
            return;
        }
        RectF bound = new RectF(getBounds());
        Path rectPath = new Path();
        rectPath.addRoundRect(bound, this.cornerRadii, Path.Direction.CW);
        // Saving before the clip lets restoreToCount in the finally block undo it even if drawing
        // throws.
        int colorCount = canvas.save();
        canvas.clipPath(rectPath);
        try {
            float offX = this.shadow.getOffsetX();
            float offY = this.shadow.getOffsetY();
            float spreadRadius = this.shadow.getSpreadRadius();
            float blurRadius = this.shadow.getBlurRadius();
            // Outer corners of the bounds and the inner corners shifted by offset and spread
            PointF tl0 = new PointF(bound.left, bound.top);
            PointF tr0 = new PointF(bound.right, bound.top);
            PointF br0 = new PointF(bound.right, bound.bottom);
            PointF bl0 = new PointF(bound.left, bound.bottom);
            // For bounds 0,0,100,50 with offset 4,2 and spread 3, the inner corners are (7,5),
            // (101,5), (101,49) and (7,49), so the left band is 7 wide, the top 5 tall, the bottom
            // 1 tall, and the right band lies past x=100 and is clipped away.
            PointF tl1 = new PointF(tl0.x + offX + spreadRadius, tl0.y + offY + spreadRadius);
            PointF tr1 = new PointF(tr0.x + offX - spreadRadius, tr0.y + offY + spreadRadius);
            PointF br1 = new PointF(br0.x + offX - spreadRadius, br0.y + offY - spreadRadius);
            PointF bl1 = new PointF(bl0.x + offX + spreadRadius, bl0.y + offY - spreadRadius);
            Path shadowPath = new Path();
            // With no blur, all four bands go into one path and are filled once with no shader, in
            // the paint's current color.
            if (blurRadius <= 0.0f) {
                this.paint.setShader(null);
                shadowPath.moveTo(tl0.x, tl0.y);
                shadowPath.lineTo(tl1.x, tl1.y);
                shadowPath.lineTo(bl1.x, bl1.y);
                shadowPath.lineTo(bl0.x, bl0.y);
                shadowPath.close();
                shadowPath.moveTo(tl0.x, tl0.y);
                shadowPath.lineTo(tr0.x, tr0.y);
                shadowPath.lineTo(tr1.x, tr1.y);
                shadowPath.lineTo(tl1.x, tl1.y);
                shadowPath.close();
                shadowPath.moveTo(tr0.x, tr0.y);
                shadowPath.lineTo(br0.x, br0.y);
                shadowPath.lineTo(br1.x, br1.y);
                shadowPath.lineTo(tr1.x, tr1.y);
                shadowPath.close();
                shadowPath.moveTo(bl0.x, bl0.y);
                shadowPath.lineTo(br0.x, br0.y);
                shadowPath.lineTo(br1.x, br1.y);
                shadowPath.lineTo(bl1.x, bl1.y);
                shadowPath.close();
                canvas.drawPath(shadowPath, this.paint);
                return;
            }
            // Each gradient crosses one band from the shadow color at the outer edge to
            // transparent at the inner corner, clamped beyond; band widths come from offset and
            // spread, and blur only selects this branch.
            int[] colors = {this.shadow.getColor(), 0};
            float[] stops = {0.0f, 1.0f};
            LinearGradient[] gradients = {new LinearGradient(tl0.x, tl1.y, tl1.x, tl1.y, colors, stops, Shader.TileMode.CLAMP), new LinearGradient(tl1.x, tl0.y, tl1.x, tl1.y, colors, stops, Shader.TileMode.CLAMP), new LinearGradient(tr0.x, tr1.y, tr1.x, tr1.y, colors, stops, Shader.TileMode.CLAMP), new LinearGradient(bl1.x, bl0.y, bl1.x, bl1.y, colors, stops, Shader.TileMode.CLAMP)};
            // Bands are drawn one at a time because each needs its own shader, and reset clears
            // the previous band's contours.
            shadowPath.reset();
            shadowPath.moveTo(tl0.x, tl0.y);
            shadowPath.lineTo(tl1.x, tl1.y);
            shadowPath.lineTo(bl1.x, bl1.y);
            shadowPath.lineTo(bl0.x, bl0.y);
            shadowPath.close();
            this.paint.setShader(gradients[0]);
            canvas.drawPath(shadowPath, this.paint);
            shadowPath.reset();
            shadowPath.moveTo(tl0.x, tl0.y);
            shadowPath.lineTo(tr0.x, tr0.y);
            shadowPath.lineTo(tr1.x, tr1.y);
            shadowPath.lineTo(tl1.x, tl1.y);
            shadowPath.close();
            this.paint.setShader(gradients[1]);
            canvas.drawPath(shadowPath, this.paint);
            shadowPath.reset();
            shadowPath.moveTo(tr0.x, tr0.y);
            shadowPath.lineTo(br0.x, br0.y);
            shadowPath.lineTo(br1.x, br1.y);
            shadowPath.lineTo(tr1.x, tr1.y);
            shadowPath.close();
            this.paint.setShader(gradients[2]);
            canvas.drawPath(shadowPath, this.paint);
            shadowPath.reset();
            shadowPath.moveTo(bl0.x, bl0.y);
            shadowPath.lineTo(br0.x, br0.y);
            shadowPath.lineTo(br1.x, br1.y);
            shadowPath.lineTo(bl1.x, bl1.y);
            shadowPath.close();
            this.paint.setShader(gradients[3]);
            canvas.drawPath(shadowPath, this.paint);
        } finally {
            // Clearing the shader stops the last gradient from staying on the shared paint.
            this.paint.setShader(null);
            canvas.restoreToCount(colorCount);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, so the framework treats the drawable as possibly partly
        // transparent.
        return -3;
    }
}
