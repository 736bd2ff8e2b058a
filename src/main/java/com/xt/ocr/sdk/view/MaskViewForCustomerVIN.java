/*
 * Draws the camera scan overlay for a VIN-style capture screen and turns taps on it into scanner
 * actions. On each draw it paints a translucent mask and lays out the torch, album, back and
 * orientation-switch icons with their labels. It then recomputes frameRect for the current
 * orientation, erases that area so the preview shows through and, when a scan color is configured,
 * draws a laser bar driven by a repeating ValueAnimator. The hit rectangles built during onDraw
 * are what onTouchEvent tests, so taps only act after a first draw. scanConfig and actionCallback
 * must both be set before drawing, and actionCallback is cast to ScanActivityController for focus,
 * torch, album and finishing the activity.
 */
package com.xt.ocr.sdk.view;

import app.scan.ScanActivityController;
import app.scan.ScanFinishRunnable;
import scan.callback.ScanProbe;
import scan.engine.AnalyzerHook;
import scan.support.DeviceHelper;
import scan.view.ScanFrame;
import scan.view.VinLineListener;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.xt.ocr.R;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.ui.ScanActivity;

import java.util.ArrayList;

/**
 * Implements ScanFrame so the scanner can read the frame rectangle through getFrameRect.
 */
public class MaskViewForCustomerVIN extends View implements ScanFrame {
    /**
     * Static, so the 500 ms tap debounce is shared by every instance of this view in the process;
     * volatile so each thread reads the latest written time.
     */
    public static volatile long lastClickTime = 0;
    public ScanConfig scanConfig;
    public ScanProbe actionCallback;

    /**
     * Selects the hint text in onDraw: types 0 to 10 map to string resources, and any other value
     * shows the literal error text.
     */
    public int maskType = 1;
    /**
     * Translucent black at alpha 100 of 255; replaced by setMaskColor or by the background color
     * from ScanConfig.
     */
    public int maskColor = Color.argb(100, 0, 0, 0);

    /**
     * clearPaint uses PorterDuff CLEAR with the default fill style, turning the frame interior
     * transparent; strokePaint draws a hairline outline of the same path just before it.
     */
    public Paint clearPaint;
    public Paint strokePaint;

    /**
     * Recomputed on every onDraw from the view size and orientation, then read by getFrameRect,
     * getFrameRectExtend and the laser code; it stays all zeros until the first draw.
     */
    public Rect frameRect;
    /**
     * frameRect clamped into the view bounds, refreshed on each draw.
     */
    public Rect clipRect;

    public Bitmap backBitmap;

    public Bitmap lightOnBitmap;
    public Bitmap lightOffBitmap;
    public Bitmap switchBitmap;
    public Bitmap albumBitmap;
    /**
     * Local torch state: it picks which icon onDraw draws and whether a tap turns the torch on or
     * off.
     */
    public boolean lightOn = false;

    /**
     * Press position from ACTION_DOWN; an event counts as a tap only when it stays within 10 px of
     * it on both axes.
     */
    public float downX, downY;

    // vertical
    public boolean vertical = true;

    // 扫码线
    public ValueAnimator scanAnimator;
    /**
     * Laser position along the scan axis, y when vertical and x otherwise; onDraw resets a value
     * of zero or less to the frame start plus scanInset.
     */
    public int scanLinePos;
    /**
     * Pixels kept between the laser bar's ends and the frame edges, and the offset of the laser's
     * starting position.
     */
    public final int scanInset = 50;
    public final boolean ready = true;
    /**
     * Computed in onDraw as 4 dp rounded to whole pixels.
     */
    public int lineWidth; // 扫描线宽度
    public Paint laserPaint;
    public Paint dotPaint;
    public int laserColor; // 颜色缓存
    public Paint borderPaint; // 边框画笔
    public Paint gradientPaint; // 渐变画笔

    /**
     * Hit areas for the four icons, rebuilt on every draw; an empty Rect contains no point, so
     * taps before the first draw do nothing.
     */
    public Rect backRect = new Rect();
    public Rect switchRect = new Rect();
    public Rect albumRect = new Rect();
    public Rect lightRect = new Rect();

    @Override
    public Rect getFrameRect() {
        // frameRect is created in init, so this returns the shared mutable instance that onDraw
        // rewrites, not a copy.
        if (frameRect != null) {
            return frameRect;
        }
        return null;
    }


    /**
     * Returns a new Rect grown on each side by 2% of the frame width horizontally and 2% of its
     * height vertically, truncated to ints. For a 1000 by 200 frame that is 20 and 4 px, giving
     * 1040 by 208; frameRect itself is left unchanged.
     */
    public Rect getFrameRectExtend() {
        Rect extendedRect = new Rect(frameRect);
        int extendAmountX = (int) ((frameRect.right - frameRect.left) * 0.02f);
        int extendAmountY = (int) ((frameRect.bottom - frameRect.top) * 0.02f);

        extendedRect.left -= extendAmountX;
        extendedRect.right += extendAmountX;
        extendedRect.top -= extendAmountY;
        extendedRect.bottom += extendAmountY;

        return extendedRect;
    }


    public int getMaskType() {
        return maskType;
    }

    public final Path maskPath = new Path();

    public MaskViewForCustomerVIN(Context context) {
        super(context);
        init();
    }

    public MaskViewForCustomerVIN(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskViewForCustomerVIN(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        new ArrayList<>();
        // A software layer gives the view its own offscreen bitmap, so the CLEAR drawing in onDraw
        // leaves transparent pixels there rather than depending on hardware-accelerated blending.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width 0 is a hairline: one pixel wide regardless of canvas scaling.
        strokePaint.setStrokeWidth(0);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        frameRect = new Rect();
        clipRect = new Rect();

        this.scanLinePos = 0; // 默认扫码线初始位置
        loadResources();
    }

    public final void loadResources() {
        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);

        // Icons are scaled to fixed pixel sizes, not dp, so their size on screen varies with
        // density; the hit rects in onDraw take their size from these bitmaps.
        lightOnBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_ocr_light_on);
        lightOnBitmap = Bitmap.createScaledBitmap(lightOnBitmap, 120, 120, true);

        // Both torch bitmaps share the 120 px size, which lets lightRect be sized from the off
        // icon whichever one is drawn.
        lightOffBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_ocr_light_off);
        lightOffBitmap = Bitmap.createScaledBitmap(lightOffBitmap, 120, 120, true);

        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ablum_customer);
        albumBitmap = Bitmap.createScaledBitmap(albumBitmap, 100, 100, true);

        backBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_back);
        backBitmap = Bitmap.createScaledBitmap(backBitmap, 60, 60, true);

        switchBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_hv_switch);
        switchBitmap = Bitmap.createScaledBitmap(switchBitmap, 60, 60, true);

        // 初始化边框画笔
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY); // 边框颜色为灰色
        borderPaint.setStyle(Paint.Style.STROKE); // 设置画笔样式为描边
        borderPaint.setStrokeWidth(5); // 描边宽度

        // 初始化扫描线画笔
        laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setColor(this.getResources().getColor(R.color.xt_scan_mask_laser));
        laserPaint.setStrokeWidth(20);

        // 缓存颜色
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Initial laser color from resources; onDraw overwrites it and the laser paints when
        // ScanConfig supplies a scan color.
        laserColor = this.getResources().getColor(R.color.xt_scan_mask_laser);
        gradientPaint.setColor(laserColor);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(laserColor);
    }

    /**
     * Listeners are removed before cancel and end so VinLineListener gets no further updates
     * during shutdown. Nulling the field makes onDraw build a fresh animator, with the range of
     * the current frame and orientation, on the next draw.
     */
    public final void stopScanAnimation() {
        if (scanAnimator != null) {
            scanAnimator.removeAllUpdateListeners();
            scanAnimator.cancel();
            scanAnimator.end();
            scanAnimator = null;
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        // Fills the whole view with the mask color; the frame area is erased from it later in this
        // method.
        canvas.drawColor(maskColor);
        // Vertical mode uses a full-width band across the middle, with the torch icon and its hint
        // below. For a 1000 by 2000 view the torch is at (440, 1250), the hint at y 1375 and the
        // frame from y 875 to 1125.
        if (vertical) {
            int x = width / 2 - 60;
            int y = height / 2 + height / 8;

            // The hit area reaches 20 px below the icon to take in taps just under it.
            lightRect = new Rect(x, y, x + lightOffBitmap.getWidth(), y + lightOffBitmap.getHeight()+20);
            if (lightOn) {
                canvas.drawBitmap(lightOnBitmap, x, y, null);
            } else {
                canvas.drawBitmap(lightOffBitmap, x, y, null);
            }

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(50);
            textPaint.setAntiAlias(true); // Enable anti-aliasing for smoother text rendering

            // Set the text to be drawn and the maximum width for each line
            String text = this.getResources().getString(R.string.customer_1_hint_light);

            // Half the width, shifted right by a quarter width in the translate below, centers the
            // text block.
            int maxWidth = getWidth() / 2;

            // Create a StaticLayout instance with the desired text alignment
            Layout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

            // Determine the vertical position of the text
            int textY = height * 44 / 64;
            // Translate the canvas and draw the text layout
            canvas.save();
            canvas.translate(getWidth() / 4f, textY);
            staticLayout.draw(canvas);
            canvas.restore();

            // 计算扫描线垂直居中显示
            frameRect.left = 0;
            frameRect.top = height / 2 - height / 16;
            frameRect.right = width;
            frameRect.bottom = height / 2 + height / 16;
        } else {
            int x = width / 2 - 60;
            int y = height * 57 / 64;

            lightRect = new Rect(x, y, x + lightOffBitmap.getWidth(), y + lightOffBitmap.getHeight());
            if (lightOn) {
                canvas.drawBitmap(lightOnBitmap, x, y, null);
            } else {
                canvas.drawBitmap(lightOffBitmap, x, y, null);
            }


            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(50);
            textPaint.setAntiAlias(true); // Enable anti-aliasing for smoother text rendering

            // Set the text to be drawn and the maximum width for each line
            String text = this.getResources().getString(R.string.customer_1_hint_light);

            int maxWidth = getWidth() / 2;

            // Create a StaticLayout instance with the desired text alignment
            Layout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

            // Determine the vertical position of the text
            int textY = height * 61 / 64;
            // Translate the canvas and draw the text layout
            canvas.save();
            canvas.translate(getWidth() / 4f, textY);
            staticLayout.draw(canvas);
            canvas.restore();

            // 横向扫描框，水平居中显示
            frameRect.left = width / 2 - width / 8;
            frameRect.top = height / 16;
            frameRect.right = width / 2 + width / 8;
            frameRect.bottom = height - height / 8;


        }

        // The frame edges are copied for the path code below. Then, on every draw, the controller
        // is asked to focus at the frame center with the current orientation; the cast needs
        // actionCallback to be a non-null ScanActivityController.
        int left = frameRect.left;
        int top = frameRect.top;
        int right = frameRect.right;
        int bottom = frameRect.bottom;

        ((ScanActivityController) actionCallback).startFocusAt(frameRect.centerX(), frameRect.centerY(), true, vertical);

        // Album icon near the bottom-right corner: for 1000 by 2000 it sits at (825, 1800), and
        // its 200 px wide label is drawn from (800, 1900).
        int x = width * 37 / 40 - 100;
        int y = height * 38 / 40 - 100;

        albumRect = new Rect(x, y, x + albumBitmap.getWidth(), y + albumBitmap.getHeight());
        canvas.drawBitmap(albumBitmap, x, y, null);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(50);
        textPaint.setAntiAlias(true); // Enable anti-aliasing for smoother text rendering

        // Set the text to be drawn and the maximum width for each line
        String text = this.getResources().getString(R.string.customer_1_license_button_msg_2);
        int maxWidth = 200;

        // Create a StaticLayout instance with the desired text alignment
        Layout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        canvas.save();
        canvas.translate(width * 16 / 20, height - 100);
        staticLayout.draw(canvas);
        canvas.restore();


        // Back icon fixed at (20, 20); the switch icon sits 100 px in from the right edge at the
        // same height.
        backRect = new Rect(20, 20, 20 + backBitmap.getWidth(), 20 + backBitmap.getHeight());
        canvas.drawBitmap(backBitmap, 20, 20, null);

        switchRect = new Rect(this.getWidth() - 100, 20, (this.getWidth() - 100) + switchBitmap.getWidth(), 20 + switchBitmap.getHeight());
        canvas.drawBitmap(switchBitmap, this.getWidth() - 100, 20, null);

        TextPaint textPaint2 = new TextPaint();
        textPaint2.setColor(Color.WHITE);
        textPaint2.setStyle(Paint.Style.FILL);
        textPaint2.setTextSize(60);
        textPaint2.setAntiAlias(true); // Enable anti-aliasing for smoother text rendering

        // Create a StaticLayout instance with the desired text alignment
        Layout staticLayout2;

        // A hint from ScanConfig wins. Otherwise the hint comes from DeviceHelper.cache keyed by
        // the mask type as a string, falling back to a string resource for that type; type 0
        // always uses its resource.
        String scanText = scanConfig.getScanHintText();
        if (!TextUtils.isEmpty(scanText)) {
            staticLayout2 = new StaticLayout(scanText, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        } else {
            String language = DeviceHelper.cache.get(String.valueOf(maskType));
            switch (maskType) {
                case 0: {
                    String text2 = this.getResources().getString(R.string.xt_ocr_hint);
                    staticLayout2 = new StaticLayout(text2, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 1: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_id_card_front_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 2: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_id_card_back_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 3: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_license_plate_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 4: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_bank_card_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 5: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_business_license_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }
                case 6: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_custom_license_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }

                case 7: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_security_card_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }

                case 8: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_receipt_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }

                case 9: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_vin_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }

                case 10: {
                    if (TextUtils.isEmpty(language)) {
                        language = this.getResources().getString(R.string.xt_drive_hint);
                    }
                    staticLayout2 = new StaticLayout(language, textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
                }

                default:
                    staticLayout2 = new StaticLayout("error", textPaint2, getWidth() / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    break;
            }
        }


        canvas.save();
        // The hint block is half the view width, shifted a quarter width right and 20 px down, so
        // it sits centered at the top.
        canvas.translate(getWidth() / 4f, 20);
        staticLayout2.draw(canvas);
        canvas.restore();

        // 绘制扫描框

        float r = top;
        float rightWidth = right;

        maskPath.reset();
        float innerWidth = rightWidth - left;
        float innerHeight = bottom - r;
        // corner radii are clamped to at most 0, so the frame has square corners
        float radiusX = innerWidth / 2F;
        float radiusHalfX = radiusX < 0 ? radiusX : 0;
        radiusX = innerHeight / 2F;
        float radiusHalfY = radiusX < 0 ? radiusX : 0;
        radiusX = radiusHalfX * 2F;
        // With zero radii these equal the full frame width and height.
        float radiusWidth = innerWidth - radiusX; // for X
        radiusX = radiusHalfY * 2F;
        float radiusHeight = innerHeight - radiusX; // for Y
        // Starting at the top-right, the path runs left along the top, down the left side, right
        // along the bottom and up the right side; with zero radii each rQuadTo is a zero-length
        // segment.
        maskPath.moveTo(rightWidth, r + radiusHalfY); // begin
        maskPath.rQuadTo(0, -radiusHalfY, -radiusHalfX, -radiusHalfY); // top right corner
        maskPath.rLineTo(-radiusWidth, 0); // top line
        maskPath.rQuadTo(-radiusHalfX, 0, -radiusHalfX, radiusHalfY); // top left corner
        maskPath.rLineTo(0, radiusHeight); // left line
        maskPath.rQuadTo(0, radiusHalfY, radiusHalfX, radiusHalfY); // bottom left corner
        maskPath.rLineTo(radiusWidth, 0); // bottom line
        maskPath.rQuadTo(radiusHalfX, 0, radiusHalfX, -radiusHalfY); // bottom right corner
        maskPath.rLineTo(0, -radiusHeight); // right line
        maskPath.close(); // end

        // Negative edges become 0, and right and bottom are capped at the view size; left and top
        // are only clamped from below.
        int clipLeft = left < 0 ? 0 : left;
        int clipTop = top < 0 ? 0 : top;
        int clipRight = right < 0 ? 0 : right > getWidth() ? getWidth() : right;
        int clipBottom = bottom < 0 ? 0 : bottom > getHeight() ? getHeight() : bottom;

        clipRect.left = clipLeft;
        clipRect.top = clipTop;
        clipRect.right = clipRight;
        clipRect.bottom = clipBottom;

        // The hairline outline is drawn first, then the CLEAR pass erases the mask color inside
        // the path.
        canvas.drawPath(maskPath, strokePaint);
        canvas.drawPath(maskPath, clearPaint);


        // 判断sdk是否传递了颜色
        String colorConfig = scanConfig.getScanColor();
        // The laser and its animation exist only when ScanConfig provides a scan color;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (!TextUtils.isEmpty(colorConfig)) {
            XtScannerLog.d(getClass(), "colorConfig:" + colorConfig);
            if (!TextUtils.isEmpty(colorConfig)) {
                laserColor = Color.parseColor(colorConfig);
                gradientPaint.setColor(laserColor);
                dotPaint.setColor(laserColor);
                laserPaint.setColor(laserColor);
            }
            // 计算扫描线宽度
            DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
            // 4 dp rounded to the nearest pixel: at density 2.75 that is 11 + 0.5 = 11.5,
            // truncated to 11.
            lineWidth = (int) (4 * dm.density + 0.5f);

            // Sets the start position on the first draw, or whenever the position is 0 or below:
            // for the vertical example frame, 875 + 50 = 925.
            if (scanLinePos <= 0) {
                scanLinePos = vertical ? frameRect.top + scanInset : frameRect.left + scanInset;
            }


            // 初始化渐变
            LinearGradient linearGradient;
            // Takes the hex of the ARGB color with its first two digits, the alpha, dropped and
            // prefixes 01, so the gradient starts with the same RGB at alpha 1 of 255.
            String colorStartBefore = Integer.toHexString(laserColor).substring(2);
            final int colorStart = Integer.valueOf("01" + colorStartBefore, 16);
            final int colorEnd = laserColor;
            // The gradient runs vertically over lineWidth px from scanLinePos and mirrors beyond
            // that span.
            linearGradient = new LinearGradient(frameRect.left, scanLinePos, frameRect.left, scanLinePos + lineWidth,
                    colorStart, colorEnd, Shader.TileMode.MIRROR);
            gradientPaint.setShader(linearGradient);
            RectF oval;
            // The bar spans the frame's width inside scanInset when vertical, or its height when
            // horizontal, and is lineWidth thick at scanLinePos.
            if (vertical) {
                oval = new RectF(frameRect.left + scanInset, scanLinePos, frameRect.right - scanInset, scanLinePos + lineWidth);
            } else {
                oval = new RectF(scanLinePos, frameRect.top + scanInset, scanLinePos + lineWidth, frameRect.bottom - scanInset);
            }
            canvas.drawOval(oval, dotPaint);
            // 开始动画
            if (scanAnimator == null) {
                if (vertical) {
                    scanAnimator = ValueAnimator.ofInt(frameRect.top - 2, frameRect.bottom + 2);
                } else {
                    scanAnimator = ValueAnimator.ofInt(frameRect.left - 2, frameRect.right + 2);
                }
                scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
                scanAnimator.setDuration(2400);
                scanAnimator.addUpdateListener(new VinLineListener(this));
                scanAnimator.start();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x, y;
        // Only DOWN and UP reach the tap logic; every other action goes straight to View's
        // handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }

        // On ACTION_DOWN the offset is zero, so the check passes at press time. A matching UP
        // within 10 px also passes, and the debounce below drops it if it comes within 500 ms.
        if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
            x = (int) event.getX();
            y = (int) event.getY();
            Log.d("clickTest", "x:" + x + " y:" + y);
            // A tap closer than 500 ms to the last accepted one, on any instance, is ignored.
            if (System.currentTimeMillis() - lastClickTime >= 500) {
                lastClickTime = System.currentTimeMillis();

                Log.d("clickTest", "backRect:" + backRect);

                // 闪光灯开关点击逻辑
                if (lightRect.contains(x, y)) {
                    // Flips the local state and calls the matching torch method on the controller;
                    // the new icon appears after the invalidate below.
                    if (lightOn) {
                        lightOn = false;
                        ((ScanActivityController) actionCallback).turnOffTorch();
                    } else {
                        lightOn = true;
                        ((ScanActivityController) actionCallback).turnOnTorch();
                    }
                }

                if (backRect.contains(x, y)) {

                    ScanActivity activity = ((ScanActivityController) actionCallback).activity;

                    // Sets result code 2 with an empty Intent, then posts the finish through
                    // ScanFinishRunnable on the UI thread.
                    activity.setResult(2, new Intent());
                    Runnable finishRunnable = new ScanFinishRunnable(activity);
                    activity.runOnUiThread(finishRunnable);
                }

                if (albumRect.contains(x, y)) {
                    ((ScanActivityController) actionCallback).openAlbum();
                }

                // Switching flips vertical and stops the animator, so the next draw rebuilds it
                // along the new axis with the new frame range.
                if (switchRect.contains(x, y)) {
                    if (vertical) {
                        vertical = false;
                        stopScanAnimation();
                    } else {
                        vertical = true;
                        stopScanAnimation();
                    }

                }

                // Redraws after any accepted tap, even one that hits no icon.
                invalidate();
            }

        }
        // Returns View's own result for both DOWN and UP, so whether the rest of the gesture
        // reaches this view depends on View's clickable handling.
        return super.onTouchEvent(event);
    }

    public void setMaskColor(int color) {
        // Takes effect on the next redraw, since no invalidate is requested here.
        this.maskColor = color;
    }

    /**
     * Stores the type read by the hint switch in onDraw and requests a redraw.
     */
    public void setMaskType(int type) {
        XtScannerLog.d(getClass(), "setMaskType:" + type);
        this.maskType = type;
        switch (type) {
            case 1: {
                ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_ocr_id_card_locator_front, null);
                break;
            }
            case 2: {
                ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_ocr_id_card_locator_back, null);
                break;
            }
        }
        invalidate();
    }

    /**
     * The callback must be a ScanActivityController, because onDraw and onTouchEvent cast it to
     * that type.
     */
    public void setMaskViewActionCallback(ScanProbe actionCallback) {
        this.actionCallback = actionCallback;
    }

    public void setOrientation(int orientation) {

    }

    public void setLineColor(int colorResId) {

    }

    /**
     * Applies the config in order: the mask type from the recognize type, then an optional
     * background color, where Color.parseColor throws on bad input. When a scan color is set, any
     * running animator is stopped so onDraw restarts it. This must run before the first draw,
     * which reads scanConfig.
     */
    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        setMaskType(scanConfig.getRecognizeType());

        String backgroundColor = scanConfig.getBgColor();
        if (!TextUtils.isEmpty(backgroundColor)) {
            this.maskColor = Color.parseColor(backgroundColor);
        }

        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            stopScanAnimation();
        }
        invalidate();
    }

    @Override
    public void setScanAnalyserCallback(AnalyzerHook scanAnalyserCallback) {
    }
}
