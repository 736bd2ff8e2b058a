/*
 * Draws the VIN scanning overlay: a translucent mask with a transparent cut-out frame, a torch
 * toggle, back, album and orientation buttons, title and hint text, and an animated scan bar
 * inside the frame. Every onDraw call recomputes the frame and button rectangles for the current
 * portrait or landscape layout, and onTouchEvent hit-tests taps against the rectangles from the
 * last draw. Taps are forwarded to the ScanProbe set through setMaskViewActionCallback, which is
 * cast to ScanActivityController. Both that callback and the ScanConfig must be set before the
 * first draw, because onDraw uses both without null checks. The scan bar position lives in
 * scanLinePos, and scanAnimator moves it back and forth through Vin3LineListener.
 */
package com.xt.ocr.sdk.view;

import scan.callback.ScanProbe;

import app.scan.ScanActivityController;
import app.scan.ScanFinishRunnable;

import scan.view.Vin3LineListener;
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

import java.util.ArrayList;

public class MaskViewForCustomerVIN3 extends View implements ScanFrame {

    /**
     * Colour of the scan bar, loaded from resources in loadBitmaps and replaced in onDraw by the
     * configured scan colour when one is set.
     */
    public int scanColor;

    public final boolean scanEnabled = true;
    public final int margin = 50;           // 起始位置边距
    public int gradientHeight = 0;        // 线/渐变高度
    public int scanLinePos = 0;    // 当前位置
    /**
     * Created lazily in onDraw for the current orientation and discarded by stopScanAnimation, so
     * the next draw rebuilds it with new bounds.
     */
    public ValueAnimator scanAnimator;

    // 轮廓与画笔
    public Paint laserPaint;
    public Paint borderPaint;
    /**
     * Set from ScanConfig's recognize type; 1 and 2 are the values setMaskType checks for.
     */
    public int maskType = 1;
    /**
     * Alpha 100 out of 255 gives black at roughly 39 percent opacity over the camera preview.
     */
    public int maskColor = Color.argb(100, 0, 0, 0);
    /**
     * CLEAR mode turns every pixel it touches transparent, which punches the frame hole through
     * the mask.
     */
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width 0 makes Android draw a one-pixel hairline for the frame outline.
     */
    public final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Rect frameRect = new Rect();
    public final Rect clippedRect = new Rect();        // 限制在视图范围内的框
    /**
     * Hit areas for taps; each is replaced on every draw, so before the first onDraw they are
     * empty and contains() returns false for them.
     */
    public Rect backBarRect = new Rect();
    public Rect switchRect = new Rect();
    public Rect albumRect = new Rect();
    public Rect backRect = new Rect();
    public Rect lightRect = new Rect();
    public final Path outlinePath = new Path();
    /**
     * Must be a ScanActivityController, since onDraw and onTouchEvent cast it to that type.
     */
    public ScanProbe actionCallback;
    public Bitmap lightOnBitmap;
    public Bitmap lightOffBitmap;

    public Bitmap albumBitmap;
    public Bitmap backBitmap;
    public Bitmap switchBitmap;
    public boolean lightOn = false;
    public Bitmap backBarBitmap;
    public ScanConfig scanConfig;
    /**
     * Static, so the 500 ms tap debounce is shared by every instance of this view.
     */
    public static volatile long lastClickTime;

    /**
     * Chooses between the two layouts; toggled by tapping the switch button.
     */
    public boolean portrait = true;
    public Paint gradientPaint;
    public Paint dotPaint;

    public MaskViewForCustomerVIN3(Context context) {
        super(context);
        new ArrayList<>();
        // A software layer gives the view its own bitmap, so the CLEAR paint in onDraw erases the
        // mask to transparent instead of painting over the layers beneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadBitmaps();
    }

    public MaskViewForCustomerVIN3(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadBitmaps();
    }

    public MaskViewForCustomerVIN3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new ArrayList<>();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadBitmaps();
    }


    /**
     * Returns a new bitmap turned 90 degrees clockwise, so width and height swap; the landscape
     * branches of onDraw call it on every frame.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap) {
        // 定义旋转矩阵
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(90); // 顺时针旋转90度
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // -------- 生命周期/资源 --------
    public final void loadBitmaps() {
        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);
        // All icons are scaled to fixed pixel sizes, and the layout maths in onDraw depends on
        // them: the 120 px torch is centred with w / 2 - 60, and the 150 px album and back icons
        // with plus or minus 75.
        lightOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_on);
        int size = 120;
        lightOnBitmap = Bitmap.createScaledBitmap(lightOnBitmap, size, size, true);
        lightOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_off);
        lightOffBitmap = Bitmap.createScaledBitmap(lightOffBitmap, size, size, true);
        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_album);
        int sizeWidth = 150;
        albumBitmap = Bitmap.createScaledBitmap(albumBitmap, sizeWidth, sizeWidth, true);
        backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_back);
        backBitmap = Bitmap.createScaledBitmap(backBitmap, sizeWidth, sizeWidth, true);
        backBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cus1_back_bar);
        // The back bar and switch icons are 90 px, and their positions in onDraw are derived from
        // that width.
        backBarBitmap = Bitmap.createScaledBitmap(backBarBitmap, 90, 90, true);
        switchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_hv_switch);
        switchBitmap = Bitmap.createScaledBitmap(switchBitmap, 90, 90, true);
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5f);

        laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserPaint.setStyle(Paint.Style.STROKE);
        laserPaint.setColor(getResources().getColor(R.color.xt_scan_mask_laser));
        laserPaint.setStrokeWidth(20f);

        // The same resource colour starts out on all three scan paints; onDraw overrides it when
        // ScanConfig supplies a colour.
        scanColor = getResources().getColor(R.color.xt_scan_mask_laser);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setColor(scanColor); // 默认颜色
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(scanColor);
    }

    // -------- 对外接口 --------
    @Override
    public void setScanAnalyserCallback(AnalyzerHook scanAnalyserCallback) {

    }

    // -------- 绘制 --------
    @Override
    public Rect getFrameRect() {
        // frameRect is final and never null, so this returns the same live Rect every time; its
        // edges change on each onDraw.
        if (frameRect != null) {
            return frameRect;
        } else {
            return null;
        }

    }

    /**
     * Returns a copy of the frame grown by 2 percent of its width on the left and right and 2
     * percent of its height on the top and bottom. For example, a 1080 x 240 frame gains 21 px per
     * side horizontally (21.6 truncated) and 4 px vertically (4.8 truncated).
     */
    public Rect getFrameRectExtend() {
        Rect frameRectExtend = new Rect(frameRect);
        int widthExtend = frameRect.right - frameRect.left;
        int heightExtend = frameRect.bottom - frameRect.top;
        int widthExtendPixe = (int) (widthExtend * 0.02f);
        int heightExtendPixe = (int) (heightExtend * 0.02f);
        frameRectExtend.left = frameRectExtend.left - widthExtendPixe;
        frameRectExtend.right = frameRectExtend.right + widthExtendPixe;
        frameRectExtend.top = frameRectExtend.top - heightExtendPixe;
        frameRectExtend.bottom = frameRectExtend.bottom + heightExtendPixe;
        return frameRectExtend;
    }

    public int getMaskType() {
        return maskType;
    }

    /**
     * Redraws the whole overlay and recomputes the frame and hit rectangles on every call, so the
     * layout follows the current size and the portrait flag without caching anything in
     * onSizeChanged.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        int w = getWidth();
        // 蒙层
        canvas.drawColor(maskColor);
        Rect rectlight;
        if (portrait) {
            // The torch sits horizontally centred, one eighth of the height below the middle.
            int left = w / 2 - 60;
            int top = (h / 2 + h / 8);
            int right = left + lightOffBitmap.getWidth();
            // In portrait the torch hit area extends 20 px below the icon.
            int bottom = top + lightOffBitmap.getHeight() + 20;
            rectlight = new Rect(left, top, right, bottom);
            lightRect = rectlight;
            if (lightOn) {
                canvas.drawBitmap(lightOnBitmap, left, top, null);
            } else {
                canvas.drawBitmap(lightOffBitmap, left, top, null);
            }
            // In portrait the frame spans the full width and a band of h / 8 around the centre;
            // for h = 1920 that is top 840 and bottom 1080.
            frameRect.left = 0;
            frameRect.top = h / 2 - h / 16;
            frameRect.right = w;
            frameRect.bottom = h / 2 + h / 16;

        } else {
            int left = w / 2 - 60;
            // In landscape the torch moves to 57/64 of the height, near the bottom edge.
            int top = h * 57 / 64;
            int right = left + lightOffBitmap.getWidth();
            int bottom = top + lightOffBitmap.getHeight();
            rectlight = new Rect(left, top, right, bottom);
            lightRect = rectlight;
            if (lightOn) {
                canvas.drawBitmap(rotateBitmap(lightOnBitmap), left, top, null);
            } else {
                canvas.drawBitmap(rotateBitmap(lightOffBitmap), left, top, null);
            }
            // In landscape the frame is a tall band 2w / 7 wide, running from h / 8 down to h / 6
            // above the bottom.
            frameRect.left = w / 2 - w / 7;
            frameRect.top = h / 8;
            frameRect.right = w / 2 + w / 7;
            frameRect.bottom = h - h / 6;
        }
        // These local copies of the edges feed the outline and the clamping below. The next
        // statement asks the controller to focus at the frame centre on every draw.
        int frameLeft = frameRect.left;
        int frameTop = frameRect.top;
        int frameRight = frameRect.right;
        int frameBottom = frameRect.bottom;
        ((ScanActivityController) actionCallback).startFocusAt(frameRect.centerX(), frameRect.centerY(), true, portrait);
        if (portrait) {
            // The back bar is inset from the top-left corner by half its own width, which is 45 px
            // for the 90 px icon.
            backBarRect = new Rect(backBarBitmap.getWidth() / 2, backBarBitmap.getWidth() / 2, backBarBitmap.getWidth() / 2 + backBarBitmap.getWidth(), backBarBitmap.getWidth() / 2 + backBarBitmap.getHeight());
            canvas.drawBitmap(backBarBitmap, backBarRect.left, backBarRect.top, null);

            //相册按钮区域
            albumRect = new Rect(getWidth() * 3 / 4 - 75, getHeight() * 7 / 8, getWidth() * 3 / 4 + 75, getHeight() * 7 / 8 + 150);

            // The album and back buttons share the row at 7/8 of the height, centred on the
            // three-quarter and one-quarter width lines, with 150 x 150 hit areas.
            canvas.drawBitmap(albumBitmap, albumRect.left, albumRect.top, null);
            backRect = new Rect(getWidth() / 4 - 75, getHeight() * 7 / 8, getWidth() / 4 + 75, getHeight() * 7 / 8 + 150);
            canvas.drawBitmap(backBitmap, backRect.left, backRect.top, null);
            switchRect = new Rect(getWidth() - switchBitmap.getWidth() * 3 / 2, switchBitmap.getWidth() / 2, getWidth() - switchBitmap.getWidth() * 3 / 20 + switchBitmap.getWidth(), switchBitmap.getWidth() / 2 + switchBitmap.getHeight());
            canvas.drawBitmap(switchBitmap, switchRect.left, switchRect.top, null);
        } else {
            // In landscape the buttons are placed as if the screen were turned: back bar and
            // switch along the right edge, back and album at the quarter and three-quarter heights
            // near the left.
            backBarRect = new Rect(getWidth() - backBarBitmap.getWidth() * 3 / 2, backBarBitmap.getWidth(), getWidth() - backBarBitmap.getWidth() / 2, backBarBitmap.getWidth() + backBarBitmap.getHeight());
            canvas.drawBitmap(rotateBitmap(backBarBitmap), getWidth() - backBarBitmap.getWidth() * 3 / 2, backBarBitmap.getWidth(), null);
            switchRect = new Rect(getWidth() - switchBitmap.getWidth() * 3 / 2, getHeight() - switchBitmap.getWidth() * 2, getWidth() - switchBitmap.getWidth() / 2, getHeight() - switchBitmap.getWidth());
            canvas.drawBitmap(rotateBitmap(switchBitmap), getWidth() - switchBitmap.getWidth() * 3 / 2, getHeight() - switchBitmap.getWidth() * 2, null);
            backRect = new Rect(getWidth() / 8, getHeight() / 4 - backBitmap.getWidth() / 2, getWidth() / 8 + backBitmap.getWidth(), getHeight() / 4 + backBitmap.getWidth() / 2);
            canvas.drawBitmap(rotateBitmap(backBitmap), getWidth() / 8, getHeight() / 4 - backBitmap.getWidth() / 2, null);
            albumRect = new Rect(getWidth() / 8, getHeight() * 3 / 4 - backBitmap.getWidth() / 2, getWidth() / 8 + albumBitmap.getWidth(), getHeight() * 3 / 4 + backBitmap.getWidth() / 2);
            canvas.drawBitmap(rotateBitmap(albumBitmap), getWidth() / 8, getHeight() * 3 / 4 - backBitmap.getWidth() / 2, null);
        }


        // A new TextPaint is built on every draw; size 60 is used for the title, and it is reused
        // at 50 for the hint.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(60);
        textPaint.setAntiAlias(true);

        StaticLayout layout;
        if (portrait) {
            layout = new StaticLayout("VIN识别", textPaint, w / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        } else {
            layout = new StaticLayout("VIN识别", textPaint, h / 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        }
        canvas.save();
        if (!portrait) {
            // Translating to the right edge and rotating 90 degrees makes the title run top to
            // bottom along that edge in landscape.
            canvas.translate(getWidth(), (float) getHeight() / 2 - getHeight() / 8);
            canvas.rotate(90);
        } else {
            // In portrait the title is centred in the middle half of the width, level with the
            // back bar.
            canvas.translate((float) w / 4, backBarBitmap.getWidth() / 2);
        }
        // 绘制 StaticLayout
        layout.draw(canvas);
        canvas.restore();
        textPaint.setTextSize(50);
        if (portrait) {
            StaticLayout scanLayout = new StaticLayout("请将车辆VIN置于框内", textPaint, w / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            canvas.save();
            // The hint is placed half a frame height above the frame top.
            canvas.translate((float) w / 4, frameRect.top - (frameRect.height() / 2));
            // 绘制 StaticLayout
            scanLayout.draw(canvas);
            canvas.restore();
        } else {
            StaticLayout scanLayout = new StaticLayout("请将车辆VIN置于框内", textPaint, h / 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            canvas.save();
            // In landscape the hint is drawn rotated, one half frame width to the right of the
            // frame.
            canvas.translate((float) frameRect.right + frameRect.width() / 2.0f, (float) getHeight() / 2 - (float) getHeight() / 4);
            canvas.rotate(90);
            // 绘制 StaticLayout
            scanLayout.draw(canvas);
            canvas.restore();
        }

        // 中心镂空（用 Path 画框）
        float frameLeftF = frameLeft;
        float frameTopF = frameTop;
        float frameRightF = frameRight;
        float frameBottomF = frameBottom;

        // The outline is rebuilt from scratch each frame because the frame can change between
        // draws.
        outlinePath.reset();
        float lineWidth = frameRightF - frameLeftF;
        float lineHeight = frameBottomF - frameTopF;

        // 圆角半径取 0 与半宽/半高中的较小值
        float radiusX = lineWidth / 2f;
        // Each radius ends up as the smaller of 0 and half the size, so for any frame with
        // non-negative size it is 0 and the quadratic corners collapse into a plain rectangle. For
        // example, a width of 1080 gives a half-width of 540, and the radius becomes 0.
        if (!(0f > radiusX)) radiusX = 0f;

        float radiusY = lineHeight / 2f;
        if (!(0f > radiusY)) radiusY = 0f;

        // Straight edge lengths remaining after the two corners; with zero radii they equal the
        // full width and height.
        float cornerWidth = lineWidth - radiusX * 2;
        float cornerHeight = lineHeight - radiusY * 2;

        // The outline is traced counter-clockwise from the top-right corner using relative moves,
        // so each segment starts where the previous one ended.
        outlinePath.moveTo(frameRightF, frameTopF + radiusY);
        outlinePath.rQuadTo(0f, -radiusY, -radiusX, -radiusY);
        outlinePath.rLineTo(-cornerWidth, 0f);
        outlinePath.rQuadTo(-radiusX, 0f, -radiusX, radiusY);
        outlinePath.rLineTo(0, cornerHeight);
        outlinePath.rQuadTo(0f, radiusY, radiusX, radiusY);
        outlinePath.rLineTo(cornerWidth, 0f);
        outlinePath.rQuadTo(radiusX, 0f, radiusX, -radiusY);
        outlinePath.rLineTo(0, -cornerHeight);
        outlinePath.close();

        // 裁剪逻辑（将 frameLeft/frameTop/frameRight/frameBottom 用于记录裁剪后的值）
        if (frameLeftF < 0) {
            // Negative edges are clamped to 0, and the right and bottom edges are capped at the
            // view size; the result is stored in clippedRect and frameRect is left untouched.
            frameLeft = 0;
        }
        if (frameTopF < 0) {
            frameTop = 0;
        }
        if (frameRightF < 0) {
            frameRight = 0;
        } else if (frameRightF > getWidth()) {
            frameRight = getWidth();
        }
        if (frameBottomF < 0) {
            frameBottom = 0;
        } else if (frameBottomF > getHeight()) {
            frameBottom = getHeight();
        }

        clippedRect.left = frameLeft;
        clippedRect.top = frameTop;
        clippedRect.right = frameRight;
        clippedRect.bottom = frameBottom;
        // The hairline is drawn first and then cleared with the same path, so the frame interior,
        // and the stroke pixels the clear covers, become transparent.
        canvas.drawPath(outlinePath, framePaint);
        canvas.drawPath(outlinePath, clearPaint);
        // 扫描线
        if (!scanEnabled) return;
        // The scan bar and its animator exist only when the config supplies a scan colour; without
        // one the bar never appears.
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            String colorConfig = scanConfig.getScanColor();
            XtScannerLog.d(getClass(), "colorConfig:" + colorConfig);
            if (!TextUtils.isEmpty(colorConfig)) {
                // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
                scanColor = Color.parseColor(colorConfig);
                gradientPaint.setColor(scanColor);
                dotPaint.setColor(scanColor);
                laserPaint.setColor(scanColor);
            }
            // A bar thickness of 4 dp converted to pixels and rounded to nearest; at density 2.75
            // this is 11.5, truncated to 11.
            gradientHeight = (int) (getContext().getResources().getDisplayMetrics().density * 4 + 0.5f);
            // 设置渐变效果
            // 定义渐变
            if (scanLinePos <= 0) {
                // A position of zero or less means the bar has not moved yet, so it starts one
                // margin inside the frame's leading edge.
                if (portrait) {
                    scanLinePos = frameRect.top + margin;
                } else {
                    scanLinePos = frameRect.left + margin;
                }
            }

            // Drops the first two hex digits (the alpha) of the colour and puts 01 in front,
            // giving the same colour almost fully transparent. For example, 0xFF3366CC becomes
            // "013366cc", which is 0x013366CC.
            int colorValue = Integer.valueOf("01" + Integer.toHexString(scanColor).substring(2), 16);
            LinearGradient gradient = new LinearGradient(frameRect.left, scanLinePos, frameRect.left, scanLinePos + gradientHeight, colorValue, scanColor, Shader.TileMode.MIRROR);
            gradientPaint.setShader(gradient);
            RectF area;
            if (portrait) {
                area = new RectF(frameRect.left + margin, scanLinePos, frameRect.right - margin, scanLinePos + gradientHeight);
            } else {
                area = new RectF(scanLinePos, frameRect.top + margin, scanLinePos + gradientHeight, frameRect.bottom - margin);
            }
            // The bar is an oval inset by margin at both ends and gradientHeight thick: horizontal
            // in portrait, vertical in landscape.
            canvas.drawOval(area, dotPaint);
            // 若动画未启动则启动一个
            if (scanAnimator == null) {
                if (portrait) {
                    // The animated range runs 2 px past each frame edge along the axis the bar
                    // moves on.
                    scanAnimator = ValueAnimator.ofInt(frameRect.top - 2, frameRect.bottom + 2);
                } else {
                    scanAnimator = ValueAnimator.ofInt(frameRect.left - 2, frameRect.right + 2);
                }
                // REVERSE with infinite repeats sweeps back and forth; each pass takes 2400 ms.
                scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                scanAnimator.setRepeatMode(ValueAnimator.REVERSE); // 来回移动
                scanAnimator.setDuration(2400L);
                // The listener receives this view, which is how the animated values reach the bar.
                Vin3LineListener vin3LineListener = new Vin3LineListener(this);
                scanAnimator.addUpdateListener(vin3LineListener);
                scanAnimator.start();
            }
        }

    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Pointer position recorded at ACTION_DOWN, used to tell a tap from a drag.
     */
    public float x;
    public float y;

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Only DOWN and UP reach the tap check; every other action goes straight to the
        // superclass.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //记录按下时的坐标
                x = e.getX();
                y = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(e);
        }
        //移动超过10个像素时不视为点击
        if (Math.abs(e.getX() - x) < 10 && Math.abs(e.getY() - y) < 10) {
            // On DOWN the offset is zero, so the tap actions run on the press itself; an UP within
            // 500 ms is then swallowed by the debounce below.
            int clickX = (int) e.getX();
            int clickY = (int) e.getY();
            Log.d("clickTest", "x:" + clickX + " y:" + clickY);
            // A tap less than 500 ms after the last accepted one is ignored.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return super.onTouchEvent(e); // 防抖动
            }
            lastClickTime = System.currentTimeMillis();
            Log.d("clickTest", "backRect:" + backBarRect);
            //手电筒区域
            if (lightRect.contains(clickX, clickY)) {
                // The torch state flips locally and the controller switches the torch to match, so
                // lightOn picks the icon on the next draw.
                if (lightOn) {
                    lightOn = false;
                    ((ScanActivityController) actionCallback).turnOffTorch();
                } else {
                    lightOn = true;
                    ((ScanActivityController) actionCallback).turnOnTorch();
                }
            }
            //返回区域
            if (backBarRect.contains(clickX, clickY) || backRect.contains(clickX, clickY)) {
                // Result code 2 with an empty Intent is set before ScanFinishRunnable is posted to
                // the UI thread.
                ScanActivity activity = ((ScanActivityController) actionCallback).activity;
                activity.setResult(2, new Intent());
                activity.runOnUiThread(new ScanFinishRunnable(activity));
            }
            //相册区域
            if (albumRect.contains(clickX, clickY)) {
                //跳转相册界面
                ((ScanActivityController) actionCallback).openAlbum();
            }
            // The hit areas are checked independently, so a point inside two overlapping areas
            // triggers both actions.
            if (switchRect.contains(clickX, clickY)) {
                portrait = !portrait;
                // The animator holds range bounds for the old orientation, so it is dropped and
                // onDraw rebuilds it along the new axis.
                stopScanAnimation();

            }
            // The redraw moves the buttons and frame into the new layout and shows the new torch
            // icon.
            invalidate();
        }
        return super.onTouchEvent(e);
    }


    /**
     * Takes effect on the next draw; no invalidate is issued here.
     */
    public void setMaskColor(int color) {
        maskColor = color;
    }

    /**
     * Only maskType is kept; the view is then redrawn.
     */
    public void setMaskType(int type) {
        XtScannerLog.d(getClass(), "setMaskType:" + type);
        maskType = type;
        if (type == 1) {
            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);
        } else if (type == 2) {
            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_back, null);
        }
        invalidate();
    }

    public void setLineColor(int color) {
    }

    /**
     * Must be set before the first draw, since onDraw calls the controller on every frame.
     */
    public void setMaskViewActionCallback(ScanProbe actionCallback) {
        this.actionCallback = actionCallback;
    }

    public void setOrientation(int orientation) {

    }

    /**
     * Must be called before the first draw, since onDraw reads the config without a null check.
     */
    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        setMaskType(scanConfig.getRecognizeType());
        String bgColor = scanConfig.getBgColor();
        if (!TextUtils.isEmpty(bgColor)) {
            // An unparseable background colour throws from Color.parseColor before the config is
            // fully applied.
            int i = Color.parseColor(bgColor);
            setMaskColor(i);
        }
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            // Stops the current animator so the next draw builds a fresh one using the configured
            // colour.
            stopScanAnimation();
        }
        invalidate();
    }

    /**
     * Safe to call repeatedly; it does nothing when no animator exists.
     */
    public final void stopScanAnimation() {
        if (scanAnimator != null) {
            // Listeners are removed before cancel and end, so the final animated value does not
            // move the scan bar.
            scanAnimator.removeAllUpdateListeners();
            scanAnimator.cancel();
            scanAnimator.end();
            // Clearing the field is what lets onDraw create a new animator.
            scanAnimator = null;
        }
    }

}
