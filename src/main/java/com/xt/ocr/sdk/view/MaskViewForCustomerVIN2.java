/*
 * Draws a scanning overlay for VIN recognition over whatever lies beneath the view: a translucent
 * mask with a transparent frame window, icon buttons, title and hint text, and a laser line whose
 * animator runs only while a scan colour is configured. Each onDraw recomputes the frame rectangle
 * and every button hit rectangle from the current size and the landscape flag, so onTouchEvent can
 * only match taps after a first draw. Taps go to the callback, cast to ScanActivityController, for
 * torch, album and close, or flip the layout. setScanConfig and setMaskViewActionCallback must be
 * called before the first draw, because onDraw reads both objects without a null check.
 */
package com.xt.ocr.sdk.view;

import scan.callback.ScanProbe;

import app.scan.ScanActivityController;
import app.scan.ScanFinishRunnable;

import scan.view.Vin2LineListener;
import scan.view.ScanFrame;

import scan.engine.AnalyzerHook;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.xt.ocr.R;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.ui.ScanActivity;

/**
 * 自定义扫描控件（VIN识别）
 */
public class MaskViewForCustomerVIN2 extends View implements ScanFrame {
    /**
     * Icons decoded and scaled once in loadBitmaps; onDraw reads their pixel sizes to place
     * buttons, so the layout maths depends on the fixed sizes chosen there.
     */
    public Bitmap lightOnBitmap, lightOffBitmap, albumBitmap, backBitmap, backBarBitmap, switchBitmap;
    /**
     * Receiver of tap actions and focus requests; onDraw and onTouchEvent cast it to
     * ScanActivityController, so any other implementation fails at the first draw.
     */
    public ScanProbe actionCallback;
    /**
     * Recognition type stored by setMaskType and returned by getMaskType; the drawing in this
     * class does not depend on it.
     */
    public int maskType = 1;
    /**
     * Black at alpha 100 of 255, painted over the whole view each frame before the frame window is
     * cleared; replaced by setMaskColor or by a background colour from the config.
     */
    public int maskColor = Color.argb(100, 0, 0, 0);
    public ScanConfig scanConfig;
    /**
     * Paint whose CLEAR transfer mode erases pixels instead of painting them, used to cut the
     * frame window out of the mask.
     */
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Live scan frame, rewritten in place on every onDraw; getFrameRect hands out this same
     * instance, so callers see later changes.
     */
    public final Rect frameRect = new Rect();
    /**
     * Frame bounds clamped to the view, refreshed on every draw.
     */
    public final Rect clippedRect = new Rect();
    /**
     * Torch state as tracked by this view, flipped on each tap on the light button and used to
     * pick the icon.
     */
    public boolean flashOn = false;
    /**
     * Selects which of the two layouts onDraw builds; toggled by the switch button.
     */
    public boolean landscape = true;
    /**
     * Position of the last ACTION_DOWN, compared with later events to tell a tap from a drag.
     */
    public float touchDownX;
    public float touchDownY;

    // 手机竖屏，横屏控件位置
    public Rect lightRect = new Rect();
    /**
     * Hit rectangles start empty, so no tap matches until onDraw has replaced them with positions
     * for the current layout.
     */
    public Rect backBarRect = new Rect();
    public Rect switchRect = new Rect();
    public Rect albumRect = new Rect();
    public Rect backButtonRect = new Rect();

    public Paint borderPaint;
    public Paint laserPaint;
    /**
     * Scan line animator; created lazily inside onDraw only when null, and nulled by
     * cancelScanAnimation so the next draw rebuilds it from the current frame bounds.
     */
    public ValueAnimator scanAnimator;
    public Paint gradientPaint;
    /**
     * Laser line thickness in pixels, recomputed each draw as 4 dp rounded; at density 3.0 that is
     * (int)(12 + 0.5) = 12.
     */
    public int gradientWidth;
    /**
     * Laser line position, along y in landscape and along x in portrait; a value of zero or less
     * makes onDraw reset it to the frame edge plus margin.
     */
    public int gradientStart;
    /**
     * Inset in pixels between the frame edges and the ends of the laser line, also the offset for
     * its first position.
     */
    public final int margin;
    public final Path maskPath = new Path();
    /**
     * Time of the last accepted tap, shared by every instance because it is static; taps within
     * 500 ms of it are ignored.
     */
    public static volatile long lastClickTime;
    public Paint dotPaint;
    /**
     * Laser colour from the colour resource, overwritten by the config scan colour during drawing.
     */
    public int laserColor;

    /**
     * Returns a new bitmap turned 90 degrees clockwise with filtering; width and height swap,
     * which changes nothing for the square icons made in loadBitmaps. Each call allocates a
     * bitmap, and the portrait branch of onDraw calls it for every icon on every frame.
     */
    public static Bitmap rotateBitmap(Bitmap originalBitmap) {
        // 旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(90); // 设置旋转角度为 90 度

        // 使用旋转矩阵创建新的 Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

        return rotatedBitmap;
    }

    public MaskViewForCustomerVIN2(Context context) {
        super(context);
        this.initialized = true;
        // 硬件加速下关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Stroke width 0 draws a one-pixel hairline whatever the canvas scale.
        outlinePaint.setStrokeWidth(0);
        // CLEAR only leaves a transparent hole because the view draws into its own software layer
        // set above; the default fill style makes it erase the whole inside of the frame path.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        gradientStart = 0;
        margin = 50;
        // Bitmaps and paints must exist before the first draw; all three constructors run this
        // same setup.
        loadBitmaps();
    }

    public MaskViewForCustomerVIN2(Context context, AttributeSet atts) {
        super(context, atts);
        this.initialized = true;
        // 硬件加速下关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        gradientStart = 0;
        margin = 50;

        loadBitmaps();
    }

    public MaskViewForCustomerVIN2(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        this.initialized = true;
        // 硬件加速下关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        gradientStart = 0;
        margin = 50;

        loadBitmaps();
    }

    /**
     * 资源加载
     */
    public final void loadBitmaps() {
        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);

        lightOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_on);
        // Icon sizes are fixed in pixels, not scaled by density: 120 for the torch, 150 for album
        // and back, 90 for back bar and switch; offsets in onDraw such as width / 2 - 60 and ±75
        // assume these values.
        lightOnBitmap = Bitmap.createScaledBitmap(lightOnBitmap, 120, 120, true);
        lightOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_off);
        lightOffBitmap = Bitmap.createScaledBitmap(lightOffBitmap, 120, 120, true);

        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_album);
        albumBitmap = Bitmap.createScaledBitmap(albumBitmap, 150, 150, true);

        backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_back);
        backBitmap = Bitmap.createScaledBitmap(backBitmap, 150, 150, true);

        backBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_back_bar);
        backBarBitmap = Bitmap.createScaledBitmap(backBarBitmap, 90, 90, true);

        switchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_hv_switch);
        switchBitmap = Bitmap.createScaledBitmap(switchBitmap, 90, 90, true);


        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);

        laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setColor(this.getResources().getColor(R.color.xt_scan_mask_laser));
        laserPaint.setStrokeWidth(20);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Default laser colour, kept unless the config supplies a scan colour.
        laserColor = this.getResources().getColor(R.color.xt_scan_mask_laser);
        gradientPaint.setColor(laserColor);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(laserColor);
    }

    // 获取扫描框位置
    @Override
    public Rect getFrameRect() {
        // frameRect is final and never null, so this returns the live rectangle that onDraw
        // mutates; before the first draw all its edges are zero.
        if (null != frameRect) {
            return frameRect;
        }
        return null;
    }

    // 扫描区域扩展2%
    public Rect getFrameRectExtend() {
        // Works on a copy, so frameRect is untouched. Each side grows by 2% of that axis: a 1000
        // by 200 frame gives temp 20 and temp2 4, so left -20, right +20, top -4, bottom +4. The
        // int cast truncates, so a frame under 50 px wide gains nothing horizontally.
        Rect rect = new Rect(frameRect);
        int temp = (int) (0.02f * (rect.right - rect.left));
        int temp2 = (int) (0.02f * (rect.bottom - rect.top));
        rect.left -= temp;
        rect.right += temp;
        rect.top -= temp2;
        rect.bottom += temp2;
        return rect;
    }

    // 获取遮罩类型
    public int getMaskType() {
        return maskType;
    }

    public final boolean initialized;
    // 设置绘制闪光灯区域，扫描框区域
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Size is read on every draw, so the layout follows size changes although onSizeChanged
        // adds nothing.
        int curHeight = this.getHeight();
        int curWidth = this.getWidth();
        // 设置绘制背景色半透明
        canvas.drawColor(this.maskColor);
        // 设置绘制中心点坐标信息
        if (landscape) {
            // width / 2 - 60 centres the 120 px icon; the top sits an eighth of the height below
            // the centre. At 1920x1080 that is left 900, top 675, with the hit area extended 20 px
            // below the icon.
            int lightRectLeft = curWidth / 2 - 60;
            int lightRectTop = curHeight / 2 + curHeight / 8;
            int lightRectRight = lightRectLeft + lightOffBitmap.getWidth();
            int lightRectBottom = lightRectTop + lightOffBitmap.getHeight();
            // 点击区域向下多留出一段
            int max_fix = 20;
            lightRectBottom += max_fix;
            lightRect = new Rect(lightRectLeft, lightRectTop, lightRectRight, lightRectBottom);
            if (flashOn) {
                canvas.drawBitmap(lightOnBitmap, lightRectLeft, lightRectTop, null);
            } else {
                canvas.drawBitmap(lightOffBitmap, lightRectLeft, lightRectTop, null);
            }

            // 扫描框位置
            frameRect.left = 0;
            // The frame spans the full width in a band one eighth of the height tall around the
            // centre; at 1080 high 1080 / 16 = 67, so top 473 and bottom 607.
            frameRect.top = curHeight / 2 - curHeight / 16;
            frameRect.right = curWidth;
            frameRect.bottom = curHeight / 2 + curHeight / 16;
        } else {
            int lightRectLeft = curWidth / 2 - 60;
            // Portrait torch sits at 57/64 of the height, 1710 at 1920 high, with no extra tap
            // margin, and is drawn from a freshly rotated copy each frame.
            int lightRectTop = curHeight * 57 / 64;
            int lightRectRight = lightRectLeft + lightOffBitmap.getWidth();
            int lightRectBottom = lightRectTop + lightOffBitmap.getHeight();
            lightRect = new Rect(lightRectLeft, lightRectTop, lightRectRight, lightRectBottom);
            if (flashOn) {
                Bitmap light_on_m = rotateBitmap(lightOnBitmap);
                canvas.drawBitmap(light_on_m, lightRectLeft, lightRectTop, null);
            } else {
                Bitmap light_off_m = rotateBitmap(lightOffBitmap);
                canvas.drawBitmap(light_off_m, lightRectLeft, lightRectTop, null);
            }

            // 扫描框位置
            frameRect.left = curWidth / 2 - curWidth / 7;
            // Portrait frame is a column two sevenths of the width wide, from an eighth of the
            // height to a sixth above the bottom; 1080x1920 gives left 386, right 694, top 240,
            // bottom 1600.
            frameRect.top = curHeight / 8;
            frameRect.right = curWidth / 2 + curWidth / 7;
            frameRect.bottom = curHeight - curHeight / 6;
        }

        // Focus is requested at the frame centre on every draw, which needs actionCallback to be a
        // ScanActivityController by then.
        Rect rect = frameRect;
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        // 启动焦点监测
        ((ScanActivityController) actionCallback).startFocusAt(frameRect.centerX(), frameRect.centerY(), true, landscape);

        // 返回按钮横排坐标系
        // 横排
        if (landscape) {
            // 后退按钮
            int roundCondition = 2;
            // The landscape back bar sits half its width from the top-left corner: with the 90 px
            // icon its rectangle is (45,45) to (135,135).
            int backBarLeft = backBarBitmap.getWidth() / roundCondition;
            int backBarTop = backBarBitmap.getWidth() / roundCondition;
            int backBarRight = backBarBitmap.getWidth() / roundCondition + backBarBitmap.getWidth();
            int backBarBottom = backBarBitmap.getWidth() / roundCondition + backBarBitmap.getHeight();

            backBarRect = new Rect(backBarLeft, backBarTop, backBarRight, backBarBottom);
            canvas.drawBitmap(backBarBitmap, backBarRect.left, backBarRect.top, null);

            // 相册右下侧
            int albumRight = getWidth() * 3 / 4 + 75;
            // The album button sits on a bottom row from 7/8 of the height down 150 px, 150 px
            // wide and centred on three quarters of the width, matching the 150 px icon.
            int start = getWidth() * 3 / 4 - 75;
            int marginBottom = 150;
            int albumTop = getHeight() * 7 / 8;
            int albumBottom = getHeight() * 7 / 8 + marginBottom;
            albumRect = new Rect(start, albumTop, albumRight, albumBottom);
            canvas.drawBitmap(albumBitmap, albumRect.left, albumRect.top, null);

            // 后退按钮左下侧
            int backRight = getWidth() / 4 + 75;
            // The back button mirrors the album on the same row, centred on a quarter of the
            // width.
            int backleft = getWidth() / 4 - 75;
            int backTop = getHeight() * 7 / 8;
            int backButtonBottom = getHeight() * 7 / 8 + marginBottom;
            backButtonRect = new Rect(backleft, backTop, backRight, backButtonBottom);
            canvas.drawBitmap(backBitmap, backButtonRect.left, backButtonRect.top, null);

            // 切换按钮右上侧
            int switchLeft = getWidth() - switchBitmap.getWidth() * 3 / 2;
            // Top offset is half the icon width, 45 px, the same row as the back bar.
            int switchTop = switchBitmap.getWidth() / roundCondition;
            int switchRight = getWidth() - switchBitmap.getWidth() * 3 / 20 + switchBitmap.getWidth();
            int switchBottom = switchBitmap.getWidth() / roundCondition + switchBitmap.getHeight();
            switchRect = new Rect(switchLeft, switchTop, switchRight, switchBottom);
            canvas.drawBitmap(switchBitmap, switchRect.left, switchRect.top, null);
        }

        // 竖排
        else {
            // Portrait icons are drawn from rotated copies, while hit rectangles use the unrotated
            // sizes; they agree because every icon is square.
            int roundCondition = 2;
            // 后退按钮
            int backLeft = getWidth() - backBarBitmap.getWidth() * 3 / 2;
            // Back bar spans 135 px to 45 px in from the right edge and 90 px to 180 px from the
            // top.
            int backTop = backBarBitmap.getWidth();
            int backRight = getWidth() - backBarBitmap.getWidth() / roundCondition;
            int backBottom = backBarBitmap.getWidth() + backBarBitmap.getHeight();
            backBarRect = new Rect(backLeft, backTop, backRight, backBottom);
            Bitmap m_bitmap = rotateBitmap(backBarBitmap);
            canvas.drawBitmap(m_bitmap, getWidth() - backBarBitmap.getWidth() * 3 / 2, backBarBitmap.getWidth(), null);

            // 切换按钮右下侧
            int switchLeft = getWidth() - switchBitmap.getWidth() * 3 / 2;
            // Switch mirrors the back bar at the bottom right, from height - 180 to height - 90.
            int switchTop = getHeight() - switchBitmap.getWidth() * 2;
            int switchRight = getWidth() - switchBitmap.getWidth() / 2;
            int switchBottom = getHeight() - switchBitmap.getWidth();
            switchRect = new Rect(switchLeft, switchTop, switchRight, switchBottom);
            Bitmap m = rotateBitmap(switchBitmap);
            canvas.drawBitmap(m, getWidth() - switchBitmap.getWidth() * 3 / 2, getHeight() - switchBitmap.getWidth() * 2, null);

            // 后退按钮左上侧
            int roundCondition2 = 4;
            // Back button an eighth of the width in from the left, centred on a quarter of the
            // height with ±75 px.
            int backButtonLeft = getWidth() / 8;
            int backButtonTop = getHeight() / roundCondition2 - backBitmap.getWidth() / roundCondition;
            int backButtonRight = getWidth() / 8 + backBitmap.getWidth();
            int backButtonBottom = getHeight() / roundCondition2 + backBitmap.getWidth() / roundCondition;
            backButtonRect = new Rect(backButtonLeft, backButtonTop, backButtonRight, backButtonBottom);
            Bitmap backBitmap_m = rotateBitmap(backBitmap);
            canvas.drawBitmap(backBitmap_m, getWidth() / 8, getHeight() / roundCondition2 - backBitmap.getWidth() / roundCondition, null);

            // 相册按钮左侧
            int albumLeft = getWidth() / 8;
            // Album on the same column, centred on three quarters of the height; its vertical
            // extent uses backBitmap's width, equal to the album icon's 150 px.
            int albumTop = getHeight() * 3 / roundCondition2 - backBitmap.getWidth() / roundCondition;
            int albumRight = getWidth() / 8 + albumBitmap.getWidth();
            int albumBottom = getHeight() * 3 / roundCondition2 + backBitmap.getWidth() / roundCondition;
            albumRect = new Rect(albumLeft, albumTop, albumRight, albumBottom);
            Bitmap albumBitmapMirror = rotateBitmap(albumBitmap);
            canvas.drawBitmap(albumBitmapMirror, getWidth() / 8, getHeight() * 3 / roundCondition2 - backBitmap.getWidth() / roundCondition, null);
        }

        // A new TextPaint is built each frame; text sizes are in pixels.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(60);
        textPaint.setAntiAlias(true);
        String text = "VIN识别";
        StaticLayout staticLayout;
        if (landscape) {
            // The landscape title box is half the width wide and is translated a quarter of the
            // width in, which centres it horizontally.
            staticLayout = new StaticLayout(text, textPaint, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        } else {
            staticLayout = new StaticLayout(text, textPaint, getHeight() / 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        }

        // save and restore keep the translation and rotation from leaking into the drawing that
        // follows.
        canvas.save();
        if (landscape) {
            // 在横排情况下，顶部居中
            canvas.translate(getWidth() / 4f, backBarBitmap.getWidth() / 2);
        } else {
            // Moving to the right edge and turning 90 degrees clockwise makes the text run
            // downward; its box of height / 4 spans h/2 - h/8 to h/2 + h/8, centred vertically.
            canvas.translate(getWidth(), getHeight() / 2f - getHeight() / 8);
            // 竖排，旋转90度
            canvas.rotate(90);
        }

        staticLayout.draw(canvas);
        canvas.restore();

        // 提示文字
        textPaint.setTextSize(50);
        if (landscape) {
            // 在横排情况下先对文字进行设置位置，改为横着显示
            StaticLayout staticLayout1 = new StaticLayout("请将车辆VIN置于框内", textPaint, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            canvas.save();
            // The hint sits above the frame by half the frame height; at 1920x1080 that is 473 -
            // 67 = 406.
            canvas.translate(getWidth() / 4f, frameRect.top - frameRect.height() / 2);
            staticLayout1.draw(canvas);
            canvas.restore();
        } else {
            // 绘制竖排文字，采用旋转方式
            StaticLayout staticLayout1 = new StaticLayout("请将车辆VIN置于框内", textPaint, getHeight() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            // The portrait hint is rotated like the title and placed half a frame width right of
            // the frame, spanning h/4 to 3h/4.
            canvas.save();
            // 竖排文字位置设置
            canvas.translate(frameRect.right + frameRect.width()/2f, getHeight() / 2f - getHeight() / 4f);
            // 旋转文字到正确的角度
            canvas.rotate(90);
            staticLayout1.draw(canvas);
            canvas.restore();
        }

        float left1 = left;
        float top1 = top;
        float right1 = right;
        float bottom1 = bottom;
        // 限制在控件范围内
        int i = (int) left1;
        int j = (int) top1;
        int k = (int) right1;
        int l = (int) bottom1;
        // Left and top are only raised to 0, while right and bottom are also capped at the view
        // size. Both frame layouts already lie inside the view, so clamping changes nothing for
        // them.
        if (left1 < 0.0F) {
            i = 0;
        }
        if (top1 < 0.0F) {
            j = 0;
        }
        if (right1 < 0.0F) {
            k = 0;
        }
        if (bottom1 < 0.0F) {
            l = 0;
        }
        if (right1 > getWidth()) {
            k = getWidth();
        }
        if (bottom1 > getHeight()) {
            l = getHeight();
        }
        this.clippedRect.left = i;
        this.clippedRect.top = j;
        this.clippedRect.right = k;
        this.clippedRect.bottom = l;


        // The path is rebuilt from scratch each frame so it follows the current layout.
        this.maskPath.reset();
        // 根据上面获取到的信息给 路径 赋值
        float width = right1 - left1;
        float height = bottom1 - top1;
        // 圆角只在宽高为负时取一半，否则为 0
        float oRx = width;
        if (!((float) 0 > oRx))
        {
            oRx = 0.0F;
        }
        float oRy = height;
        if (!((float) 0 > oRy))
        {
            oRy = 0.0F;
        }
        // For a normal frame oRx and oRy are 0, so f13 = f3 = 0, f1 = width and f2 = height; every
        // quad collapses to a point and the path is the plain frame rectangle.
        float f13 = oRx / 2f;
        float f3 = oRy / 2f;
        float f1 = width - oRx;
        float f2 = height - 2f * f3;

        // Tracing starts at the top-right corner and runs left along the top, down the left side,
        // right along the bottom and up the right side; for the 1920x1080 landscape frame: start
        // (1920,473), then -1920 in x, +134 in y, +1920, -134.
        maskPath.moveTo(right1, top1 + f3);
        maskPath.rQuadTo(0f, -f3, -f13, -f3);
        maskPath.rLineTo(-f1, 0.0F);
        maskPath.rQuadTo(-f13, 0f, -f13, f3);
        maskPath.rLineTo(0f, f2);
        maskPath.rQuadTo(0f, f3, f13, f3);
        maskPath.rLineTo(f1, 0.0F);
        maskPath.rQuadTo(f13, 0f, f13, -f3);
        maskPath.rLineTo(0f, -f2);
        maskPath.close();

        // The outline is stroked first; the CLEAR fill then turns the inside of the path fully
        // transparent, removing the mask colour there.
        canvas.drawPath(this.maskPath, this.outlinePaint);
        canvas.drawPath(this.maskPath, this.clearPaint);

        // The laser and its animator run only when the config has a scan colour; without one no
        // line is drawn and no animator starts.
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            // 根据配置文件更改颜色显示
            String scanColor = scanConfig.getScanColor();
            XtScannerLog.d(this.getClass(), "colorConfig:" + scanColor);
            if (!TextUtils.isEmpty(scanColor)) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse,
                // which would surface from onDraw.
                laserColor = Color.parseColor(scanColor);

                // 根据不同扫码框颜色显示渐变线
                gradientPaint.setColor(laserColor);
                dotPaint.setColor(laserColor);
                laserPaint.setColor(laserColor);
            }

            // 渐变条宽度
            float density = getContext().getResources().getDisplayMetrics().density;
            gradientWidth = (int) (4 * density + 0.5f);
            // Reset only while not yet positioned, so a positive value persists across draws.
            if (gradientStart <= 0) {
                if (landscape) {
                    gradientStart = frameRect.top + margin;
                } else {
                    gradientStart = frameRect.left + margin;
                }
            }

            // 颜色渐变发生器,设置渐变色
            LinearGradient linearGradient = new LinearGradient(
                    frameRect.left, gradientStart,
                    frameRect.left, gradientStart + gradientWidth,
                    Integer.valueOf("01" + Integer.toHexString(laserColor).substring(2), 16),
                    laserColor,
                    Shader.TileMode.MIRROR);
            // The start colour keeps the laser's RGB but sets alpha 0x01: 0xFF00FF00 gives
            // ff00ff00, substring 00ff00, parsed 0x0100FF00, so the shader fades from nearly
            // transparent to the laser colour over gradientWidth and mirrors beyond.
            gradientPaint.setShader(linearGradient);

            // 在横排情况下
            RectF oval;
            // A flattened oval gradientWidth high, spanning the frame less margin at each end, is
            // drawn at gradientStart.
            if (landscape) {
                // 绘制底下逐渐扫描线
                canvas.drawOval(new RectF(frameRect.left + margin, gradientStart,
                        frameRect.right - margin, gradientStart + gradientWidth), dotPaint);

                // 设置扫描线动画，进行运动
                if (null == scanAnimator) {
                    // Animates an int from 2 px above the frame to 2 px below it, 2.4 s per pass,
                    // reversing forever, and hands each update to a Vin2LineListener built with
                    // this view. The range is fixed when created, so a layout change needs
                    // cancelScanAnimation first.
                    scanAnimator = ValueAnimator.ofInt(frameRect.top - 2, frameRect.bottom + 2);
                    scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    scanAnimator.setDuration(2_400);
                    scanAnimator.addUpdateListener(new Vin2LineListener(this));
                    scanAnimator.start();
                }
            } else {
                // 绘制底下逐渐扫描线
                oval = new RectF(gradientStart, frameRect.top + margin,
                        gradientStart + gradientWidth, frameRect.bottom - margin);
                // Portrait uses the same oval stood upright, spanning the frame height less
                // margin.
                canvas.drawOval(oval, dotPaint);

                // 设置扫描线动画，进行运动
                if (null == scanAnimator) {
                    // Same animation, across the portrait frame along x.
                    scanAnimator = ValueAnimator.ofInt(frameRect.left - 2, frameRect.right + 2);
                    scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    scanAnimator.setDuration(2_400);
                    scanAnimator.addUpdateListener(new Vin2LineListener(this));
                    scanAnimator.start();
                }
            }
        }
    }

    // 界面改变时进行调用
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // 触屏事件监听
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so pointer-down and pointer-up codes carrying an index fall to
        // default and go to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下时点
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }

        // The check runs after both DOWN and UP. On DOWN the distance is zero, so buttons act at
        // touch-down and the matching UP is dropped by the 500 ms window unless the press lasted
        // longer. A move of 10 px or more counts as a drag and does nothing.
        if (Math.abs(event.getX() - touchDownX) < 10 && Math.abs(event.getY() - touchDownY) < 10) {
            int touchX = (int)event.getX();
            int touchY = (int)event.getY();
            Log.d("clickTest", "x:" + touchX + " y:" + touchY);
            long currentTimeMillis = System.currentTimeMillis();
            // 时间间隔0.5秒防止重复连续按键
            if (currentTimeMillis - lastClickTime >= 500) {
                lastClickTime = currentTimeMillis;
                Log.d("clickTest", "backRect:" + backBarRect);

                // Each rectangle is tested separately, so one tap inside overlapping rectangles
                // triggers every matching action.
                if (lightRect.contains(touchX, touchY)) {
                    if (flashOn) {
                        flashOn = false;
                        ((ScanActivityController) actionCallback).turnOffTorch();
                    } else {
                        flashOn = true;
                        ((ScanActivityController) actionCallback).turnOnTorch();
                    }
                }

                if (backBarRect.contains(touchX, touchY) || backButtonRect.contains(touchX, touchY)) {
                    // Closing sets result code 2 with an empty intent, then posts
                    // ScanFinishRunnable with the activity on the UI thread.
                    ScanActivity activity = ((ScanActivityController) actionCallback).activity;
                    // 发送 activity 关闭事件通知
                    activity.setResult(2, new Intent());
                    activity.runOnUiThread(new ScanFinishRunnable(activity));
                }

                if (albumRect.contains(touchX, touchY)) {
                    ((ScanActivityController) actionCallback).openAlbum();
                }

                if (switchRect.contains(touchX, touchY)) {
                    // 重新绘制背景界面
                    landscape = !landscape;
                    // Cancelling drops the animator built for the old frame; the invalidate below
                    // then redraws with the new layout, new hit rectangles and a new animator.
                    this.cancelScanAnimation();
                }

                // Redraws after any accepted tap, even one that hit no button, so the torch icon
                // follows flashOn.
                invalidate();
            }
        }
        // The superclass result is returned; the tap handling above runs regardless of it.
        return super.onTouchEvent(event);
    }

    public void setOrientation(int orientation) {
    }

    public void setLineColor(int color) {
    }

    public void setMaskColor(int color) {
        // Takes effect on the next draw, as no invalidate is called here.
        this.maskColor = color;
    }

    public void setMaskType(int maskType) {
        XtScannerLog.d(this.getClass(), "setMaskType:" + maskType);
        // This is the value getMaskType returns.
        this.maskType = maskType;
        switch (maskType) {
            case 1:
                ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_ocr_id_card_locator_front, null);
                break;
            case 2:
                ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_ocr_id_card_locator_back, null);
                break;
            default:
                break;
        }

        invalidate();
    }

    public void setMaskViewActionCallback(ScanProbe scanProbe) {
        // Must be a ScanActivityController before the first draw, since onDraw and onTouchEvent
        // cast it.
        this.actionCallback = scanProbe;
    }

    @Override
    public void setScanAnalyserCallback(AnalyzerHook scanAnalyseHook) {

    }

    public void setScanConfig(ScanConfig scanConfig) {
        // The config is kept because onDraw reads its scan colour on every frame.
        this.scanConfig = scanConfig;
        this.setMaskType(scanConfig.getRecognizeType());
        String bgColor = scanConfig.getBgColor();
        if (!TextUtils.isEmpty(bgColor)) {
            // An unparseable colour string makes Color.parseColor throw here.
            this.maskColor = Color.parseColor(bgColor);
        }
        // 重设扫码颜色后，要取消之前绘制的动画
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            // Dropping the animator lets the next draw rebuild it together with the new colour.
            this.cancelScanAnimation();
        }
        invalidate();
    }

    public final void cancelScanAnimation() {
        if (null != scanAnimator) {
            // Listeners are removed first so end(), which jumps to the final value, pushes no last
            // update; nulling the field is what makes onDraw create a fresh animator.
            scanAnimator.removeAllUpdateListeners();
            scanAnimator.cancel();
            scanAnimator.end();
            scanAnimator = null;
        }
    }
}
