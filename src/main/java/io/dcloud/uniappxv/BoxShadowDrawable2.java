/*
 * Abstract base for box-shadow drawables. It holds the shadow properties, the box size, the corner
 * radii and one fill paint, and subclasses do the drawing through drawShadow and
 * drawShadowWithRadii.
 */
package io.dcloud.uniappxv;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

/**
 * 盒子阴影 Drawable
 * <p>
 * 该类负责根据给定的盒子阴影属性绘制阴影，支持不同的圆角设置和阴影样式。
 */
public abstract class BoxShadowDrawable2 extends Drawable {

    // 阴影属性
    public UniNativeBoxShadow shadow = new UniNativeBoxShadow();

    public int width;   // 盒子宽度
    public int height;  // 盒子高度

    public static final int FLAG_NONE = 0;

    /**
     * Eight radius entries, all zero by default.
     */
    public float[] cornerRadii = new float[]{
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
    };

    /**
     * 绘制阴影的方法
     */
    public abstract void drawShadow();

    public abstract void drawShadowWithRadii(UniNativeBoxShadow shadow, float[] cornerRadii, int width, int height);

    public final Paint paint;  // 画笔


    public BoxShadowDrawable2() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha and color filter go to the shared paint, and invalidating makes the next draw use
        // them.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        // Always reported as translucent, whatever the alpha or the shadow.
        return PixelFormat.TRANSLUCENT;
    }

}
