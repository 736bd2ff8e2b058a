/*
 * Draws a camera-scan overlay and turns taps on it into scan actions. The overlay is a translucent
 * mask with a rounded window cut into it, an optional sweeping laser line, album, torch and
 * capture icons, an ID-card locator image and a hint text. onSizeChanged sizes frameRect. onDraw
 * shapes the window from frameRect and maskType, stores its clamped bounds in visibleRect, and
 * places icons relative to those bounds. onTouchEvent hit-tests the same icon positions and
 * forwards taps to actionCallback. setScanConfig must run before the first draw or touch, because
 * both dereference scanConfig without a null check.
 */
package com.xt.ocr.sdk.view;

import scan.callback.ScanProbe;

import app.scan.ScanActivityController;

import scan.support.DeviceHelper;

import scan.view.MaskViewLineListener;
import scan.view.ScanFrame;

import scan.engine.AnalyzerHook;
import scan.engine.ScanAnalyzer;

import android.animation.ValueAnimator;
import android.content.Context;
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
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;

/**
 * Mask overlay that reports its scan window through getFrameRect; the RECOGNIZE_TYPE_* constants
 * below select the window shape, icons and hint text.
 */
public class MaskView extends View implements ScanFrame {
    private static final int RECOGNIZE_TYPE_OCR = 0;
    /**
     * 身份证正面
     */
    private static final int RECOGNIZE_TYPE_ID_CARD_FRONT = 1;
    /**
     * 身份证国徽面
     */
    private static final int RECOGNIZE_TYPE_ID_CARD_NATION = 2;
    /**
     * 车牌
     */
    private static final int RECOGNIZE_TYPE_LICENSE_PLATE = 3;
    /**
     * 银行卡
     */
    private static final int RECOGNIZE_TYPE_BANK_CARD = 4;
    /**
     * 营业执照
     */
    private static final int RECOGNIZE_TYPE_BUSINESS_LICENSE = 5;

    /**
     * 自由选择裁剪区域
     */
    private static final int RECOGNIZE_TYPE_CUSTOM_LICENSE = 6;


    /**
     * 保安证
     */
    private static final int RECOGNIZE_TYPE_SECURITY_CARD = 7;

    /**
     * 发票
     */
    private static final int RECOGNIZE_TYPE_RECEIPT = 8;

    /**
     * vin码
     */
    private static final int RECOGNIZE_TYPE_VIN = 9;

    /**
     * 驾驶证
     */
    private static final int RECOGNIZE_TYPE_DRIVE = 10;

    /**
     * 手机号
     */
    private static final int RECOGNIZE_TYPE_PHONE_NO = 11;

    /**
     * 二轮车车牌
     */
    private static final int RECOGNIZE_TYPE_BICYCLE_PLATE = 12;

    /**
     * 登机牌
     */
    private static final int RECOGNIZE_TYPE_BOARDING_PASS = 13;



    /**
     * Selects the window shape, icon layout and hint; the default OCR type (0) makes getFrameRect
     * return the whole view.
     */
    public int maskType = RECOGNIZE_TYPE_OCR;
    /**
     * Semi-transparent black (alpha 100 of 255) painted over the whole view before the window is
     * cleared; setScanConfig replaces it when a background color is configured.
     */
    public int maskColor = Color.argb(100, 0, 0, 0);
    /**
     * 清除裁剪框内的遮罩
     */
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 裁剪边框
     */
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 裁剪框
     */
    public final Rect frameRect = new Rect();

    /**
     * Position of the last ACTION_DOWN, compared against later events to decide whether the
     * pointer moved less than 10 px and so counts as a tap.
     */
    public float touchDownX;
    public float touchDownY;

    /**
     * Created lazily by onDraw on the first frame with a configured scan color; stopLaserAnimation
     * sets it back to null so the next draw recreates it.
     */
    public ValueAnimator laserAnimator;
    public int laserHeight;
    public Paint laserGlowPaint;
    public int laserColor;
    /**
     * Top edge of the laser bar; while it is 0 or negative, onDraw places it laserInset pixels
     * below the frame top.
     */
    public int laserY = 0;
    /**
     * Used both as the initial laser offset below the frame top and as the horizontal inset of the
     * laser oval on each side.
     */
    public final int laserInset = 50;
    public final boolean laserEnabled = true;

    /**
     * Icon bitmaps are scaled in loadResources to the sizes that the drawing offsets and touch hit
     * boxes assume: 80x80 for album and torch, 150x150 for capture.
     */
    public Bitmap captureBitmap;
    private Bitmap captureBitmapPress;

    public Bitmap lightOnBitmap;
    public Bitmap lightOffBitmap;

    public Bitmap albumBitmap;
    /**
     * Chooses between the on and off torch icons and is flipped by a tap on the torch icon before
     * the torch call is made.
     */
    public boolean lightOn;

    /**
     * Cast to ScanActivityController whenever album or torch is tapped, so an object of that type
     * must be set once those controls are shown.
     */
    public ScanProbe actionCallback;
    public AnalyzerHook scanAnalyserCallback;


    /**
     * Outline of the scan window, rebuilt by buildCornerPath during onDraw and used for both the
     * border stroke and the CLEAR fill.
     */
    public final Path maskPath = new Path();
    /**
     * Set at the end of each window computation in onDraw, so it stays empty (all zero) until the
     * first draw.
     */
    public final Rect visibleRect = new Rect();//裁剪框内的有效区域 非边框
    /**
     * Card outline image drawn inside the window; setMaskType swaps it only for the two ID-card
     * types.
     */
    public Drawable locatorDrawable;
    public Paint iconPaint;

    public MaskView(Context context) {
        super(context);
        // A software layer gives the view its own bitmap, so the CLEAR fill in onDraw erases mask
        // pixels inside the path instead of painting black.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * 3);
        // CLEAR sets covered pixels to transparent, which is how the window is punched through the
        // mask.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadResources();
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * 3);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadResources();
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * 3);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        loadResources();
    }

    /**
     * Must be set through setScanConfig before the view draws or receives touches.
     */
    public ScanConfig scanConfig;

    public void setOrientation(int orient) {
    }

    public void setLineColor(int color) {
    }

    @Override
    public Rect getFrameRect() {
        // OCR mode treats the entire view as the scan area regardless of frameRect.
        if (maskType == RECOGNIZE_TYPE_OCR) {
            int w = getWidth();
            int h = getHeight();
            return new Rect(0, 0, w, h);
        } else {
            // Returns a copy so callers cannot change the stored window; before the first onDraw
            // this copy is empty.
            return new Rect(visibleRect);
        }
    }

    /**
     * Grows frameRect by 2% of its width on the left and on the right, and by 2% of its height at
     * the top and at the bottom, with each margin truncated to an int.
     */
    public Rect getFrameRectExtend() {
        Rect r = new Rect(frameRect);
        int width = r.right - r.left;
        int height = r.bottom - r.top;

        // 扩展2%的区域
        int x = (int) (width * 0.02f);
        // Example: a 620x400 frame gives x = 12 (12.4 truncated) and y = 8, so the rectangle grows
        // by 24 px in width and 16 px in height.
        int y = (int) (height * 0.02f);

        r.left -= x;
        r.right += x;
        r.top -= y;
        r.bottom += y;
        return r;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w > 0 && h > 0) {
            // Portrait views (h > w) use 90% of the width and landscape views use 72%, so the
            // frame fits the shorter dimension.
            int width = (int) (w * (h > w ? 0.9f : 0.72f));
            // Keeps a 620:400 aspect ratio; for a 1080x1920 view, width = 972 and height =
            // 972*400/620 = 627 after integer division.
            int height = width * 400 / 620;
            // Centers the frame: with the numbers above, left = 54 and top = (1920-627)/2 = 646,
            // so frameRect = (54, 646, 1026, 1273).
            int left = (w - width) / 2;
            int top = (h - height) / 2;
            frameRect.left = left;
            frameRect.top = top;
            frameRect.right = left + width;
            frameRect.bottom = top + height;
        }
    }

    public int getMaskType() {
        return maskType;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taken from frameRect before any per-type adjustment, so the locator fractions below
        // scale with the base frame even when the offsets move.
        int width = frameRect.width();
        int height = frameRect.height();
        final Rect framingRect = frameRect;
        int leftOffset = framingRect.left;
        int topOffset = framingRect.top;
        int rightOffset = framingRect.right;
        int bottomOffset = framingRect.bottom;
        // Fills the whole view with the mask; the window is cleared from it afterwards.
        canvas.drawColor(maskColor);
        // Card-like types use frameRect unchanged; for OCR or any value not listed, no path is
        // rebuilt here and maskPath keeps its previous contents, which are empty until
        // buildCornerPath first runs.
        if (maskType == RECOGNIZE_TYPE_ID_CARD_NATION
                || maskType == RECOGNIZE_TYPE_ID_CARD_FRONT
                || maskType == RECOGNIZE_TYPE_BANK_CARD
                || maskType == RECOGNIZE_TYPE_SECURITY_CARD
                || maskType == RECOGNIZE_TYPE_VIN
                || maskType == RECOGNIZE_TYPE_DRIVE
                || maskType == RECOGNIZE_TYPE_PHONE_NO
                || maskType == RECOGNIZE_TYPE_RECEIPT
                || maskType == RECOGNIZE_TYPE_BOARDING_PASS
                || maskType ==RECOGNIZE_TYPE_BICYCLE_PLATE) {
            buildCornerPath(leftOffset, topOffset, rightOffset, bottomOffset);
        } else if (maskType == RECOGNIZE_TYPE_LICENSE_PLATE) {
            // In landscape, the plate window keeps its width but loses an eighth of the view
            // height at the top and another at the bottom; for a 1080-high view, each edge moves
            // in by 135 px.
            if (!scanConfig.isForceVertical()) {
                //车牌横屏时收窄上下边
                topOffset = topOffset + getHeight() / 8;
                bottomOffset = bottomOffset - getHeight() / 8;
                buildCornerPath(leftOffset, topOffset, rightOffset, bottomOffset);
            } else {
                buildCornerPath(leftOffset, topOffset, rightOffset, bottomOffset);
            }
        } else if (maskType == RECOGNIZE_TYPE_BUSINESS_LICENSE || maskType == RECOGNIZE_TYPE_CUSTOM_LICENSE) {
            //营业执照 自定义区域
            if (!scanConfig.isForceVertical()) {
                //横屏
                leftOffset = 100;
                topOffset = 10;
                rightOffset = getWidth() - 100;
                bottomOffset = getHeight() - 10;
                // In landscape the business and custom window ignores frameRect and spans the
                // view, inset 100 px on the sides and 10 px at the top and bottom; a 1920x1080
                // view gives (100, 10, 1820, 1070).
                buildCornerPath(leftOffset, topOffset, rightOffset, bottomOffset);
            } else {
                buildCornerPath(leftOffset, topOffset, rightOffset, bottomOffset);
            }

        }
        // Clamps the offsets so visibleRect and the icon positions stay on screen; left and top
        // are clamped only at 0, while right and bottom are also capped at the view size. The path
        // was built before this clamp, so it uses the unclamped values.
        if (leftOffset < 0) {
            leftOffset = 0;
        }
        if (topOffset < 0) {
            topOffset = 0;
        }
        if (rightOffset < 0) {
            rightOffset = 0;
        } else if (rightOffset > getWidth()) {
            rightOffset = getWidth();
        }
        if (bottomOffset < 0) {
            bottomOffset = 0;
        } else if (bottomOffset > getHeight()) {
            bottomOffset = getHeight();
        }
        // visibleRect keeps the clamped window, and getFrameRect and the touch hit boxes read it.
        visibleRect.left = leftOffset;
        visibleRect.top = topOffset;
        visibleRect.right = rightOffset;
        visibleRect.bottom = bottomOffset;

        // Stroke first, then the fill clear: the clear removes the inner half of the 6 px border
        // and everything inside, leaving a 3 px white outline around a transparent window.
        canvas.drawPath(maskPath, borderPaint);
        canvas.drawPath(maskPath, clearPaint);


        // The laser is drawn and animated only when a scan color is configured.
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            final String colorConfig = scanConfig.getScanColor();
            XtScannerLog.d(getClass(), "colorConfig:" + colorConfig);
            if (!TextUtils.isEmpty(colorConfig)) {
                laserColor = Color.parseColor(colorConfig);
                laserGradientPaint.setColor(laserColor);
                laserGlowPaint.setColor(laserColor);
            }
            // 渐变激光条高度
            float density = getContext().getResources().getDisplayMetrics().density;
            // Laser thickness is 4 dp rounded to pixels; at density 3.0 that is (int)(12.5) = 12
            // px.
            laserHeight = (int) (4 * density + 0.5f);
            // Starts the bar laserInset (50) px below the frame top when no position has been set
            // yet.
            if (laserY <= 0) {
                laserY = framingRect.top + laserInset;
            }
            // 渐变矩形
            Shader shader = new LinearGradient(framingRect.left, laserY, framingRect.left, laserY + laserHeight,
                    Integer.valueOf("01" + Integer.toHexString(laserColor).substring(2), 16).intValue(),
                    laserColor,
                    Shader.TileMode.MIRROR);
            // The gradient runs vertically over the bar height, from the laser color with its
            // alpha byte replaced by 01 to the full laser color. For example, ff00ff00 becomes
            // 0100ff00, the same green almost fully transparent.
            laserGradientPaint.setShader(shader);
            // 中间亮线
            RectF linePosition = new RectF(framingRect.left + laserInset, laserY, framingRect.right - laserInset, laserY + laserHeight);
            // The visible bar is an oval inset 50 px from each side of the frame, filled with the
            // solid laser color.
            canvas.drawOval(linePosition, laserGlowPaint);

            // Animates integer values from 2 px above the frame top to 2 px below its bottom over
            // 2400 ms, reversing forever; the bounds come from frameRect at creation time, so a
            // later size change needs stopLaserAnimation to take effect.
            if (laserAnimator == null) {
                laserAnimator = ValueAnimator.ofInt(frameRect.top - 2, frameRect.bottom + 2);
                laserAnimator.setRepeatCount(-1);
                laserAnimator.setRepeatMode(ValueAnimator.REVERSE);
                laserAnimator.setDuration(2400);
                laserAnimator.addUpdateListener(new MaskViewLineListener(this));
                laserAnimator.start();
            }
        }


        // Portrait layout: the icons are centered horizontally (x offsets of 40 and 75 are half
        // the bitmap widths) and placed relative to the window edges computed above.
        if (scanConfig.isForceVertical()) {
            // 竖屏
            if (scanConfig.isShowPhotoAlbum()) {
                // 相册按钮
                if (maskType == RECOGNIZE_TYPE_OCR) {
                    // In OCR mode the window fills most of the view, so the album icon sits 400 px
                    // above the top instead of 160 px; the touch hit boxes use the same offsets.
                    canvas.drawBitmap(albumBitmap, getWidth() / 2.0f - 40, topOffset - 400, null);
                } else {
                    canvas.drawBitmap(albumBitmap, getWidth() / 2.0f - 40, topOffset - 160, null);
                }
            }

            if (scanConfig.isShowLightController()) {
                // 闪光灯按钮
                if (lightOn) {
                    // Torch icon spans 80 to 160 px below the window bottom, the range
                    // onTouchEvent checks.
                    canvas.drawBitmap(lightOnBitmap, getWidth() / 2.0f - 40, bottomOffset + 80, null);
                } else {
                    canvas.drawBitmap(lightOffBitmap, getWidth() / 2.0f - 40, bottomOffset + 80, null);
                }
            }

            // Capture icon occupies the band from 300 to 150 px above the view bottom in portrait,
            // and is shown only in OCR mode.
            if (maskType == RECOGNIZE_TYPE_OCR) {
                // 拍照按钮
                canvas.drawBitmap(captureBitmap, getWidth() / 2.0f - 75, getHeight() - 300, null);
            }
        } else {
            // 横屏
            if (scanConfig.isShowPhotoAlbum()) {
                // Landscape layout: album at the left edge and torch 100 px from the right edge,
                // both vertically centered, with the capture icon in the bottom 150 px.
                canvas.drawBitmap(albumBitmap, 0, getHeight() / 2.0f - 40, null);
            }

            if (scanConfig.isShowLightController()) {
                // 闪光灯按钮
                if (lightOn) {
                    canvas.drawBitmap(lightOnBitmap, getWidth() - 100, getHeight() / 2.0f - 40, null);
                } else {
                    canvas.drawBitmap(lightOffBitmap, getWidth() - 100, getHeight() / 2.0f - 40, null);
                }
            }

            if (maskType == RECOGNIZE_TYPE_OCR) {
                // 拍照按钮
                canvas.drawBitmap(captureBitmap, getWidth() / 2.0f - 75, getHeight() - 150, null);
            }
        }


        // Locator bounds are fixed fractions of the frame size offset from the clamped top-left
        // corner. For example, on a 972x627 frame the front-side box starts about 580 px right of
        // and 109 px below that corner.
        if (maskType == RECOGNIZE_TYPE_ID_CARD_FRONT) {
            // 身份证正面
            locatorDrawable.setBounds((int) (leftOffset + width * 0.5974155f), (int) (topOffset + 0.17405063f * height),
                    (int) (leftOffset + width * 0.95725644f), (int) (topOffset + 0.7531645f * height));
        } else if (maskType == RECOGNIZE_TYPE_ID_CARD_NATION) {
            locatorDrawable.setBounds((int) (leftOffset + width * 0.050695825f), (int) (topOffset + 0.07594936f * height),
                    (int) (leftOffset + width * 0.24850895f), (int) (topOffset + 0.41455695f * height)
            );
        }
        // Drawn for every type, with whatever drawable and bounds it last had, since only the
        // ID-card types set new bounds here.
        if (locatorDrawable != null) {
            locatorDrawable.draw(canvas);
        }

        // Hint text in 50 px white anti-aliased type, laid out below into a centered block half
        // the view width wide.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        float textSize = 50;
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        StaticLayout staticLayout;
        // A configured hint overrides everything; otherwise the text comes first from
        // DeviceHelper.cache keyed by the type number as a string, then from a per-type string
        // resource when the cached value is empty.
        String text = scanConfig.getScanHintText();
        if (TextUtils.isEmpty(text)) {
            text = DeviceHelper.cache.get(String.valueOf(maskType));

            switch (maskType) {
                case RECOGNIZE_TYPE_OCR:
                    //需要文字描述提示
                    text = getResources().getString(R.string.xt_ocr_hint);

                    // OCR mode ignores the cached value and always uses its string resource.
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_ID_CARD_FRONT:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_id_card_front_hint);
                    }

                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_ID_CARD_NATION:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_id_card_back_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_LICENSE_PLATE:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_license_plate_hint);
                    }

                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_BANK_CARD:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_bank_card_hint);
                    }

                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_BUSINESS_LICENSE:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_business_license_hint);
                    }

                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_CUSTOM_LICENSE:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_custom_license_hint);
                    }

                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_SECURITY_CARD:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_security_card_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_RECEIPT:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_receipt_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;

                case RECOGNIZE_TYPE_VIN:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_vin_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_DRIVE:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_drive_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
                case RECOGNIZE_TYPE_PHONE_NO:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_phone_no_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;

                    case  RECOGNIZE_TYPE_BICYCLE_PLATE:
                        if (TextUtils.isEmpty(text)) {
                            text = getResources().getString(R.string.xt_bicycle_plate_hint);
                        }
                        staticLayout = new StaticLayout(
                                text
                                , textPaint,
                                getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                                1.0F, 0.0F, true);
                        break;

                case  RECOGNIZE_TYPE_BOARDING_PASS:
                    if (TextUtils.isEmpty(text)) {
                        text = getResources().getString(R.string.xt_boarding_pass_hint);
                    }
                    staticLayout = new StaticLayout(
                            text
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;

                // Unrecognized types show the literal text "error".
                default:
                    staticLayout = new StaticLayout(
                            "error"
                            , textPaint,
                            getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                            1.0F, 0.0F, true);
                    break;
            }
        } else {
            staticLayout = new StaticLayout(
                    text
                    , textPaint,
                    getWidth() / 2, Layout.Alignment.ALIGN_CENTER,
                    1.0F, 0.0F, true);
        }
        canvas.save();
        // 调整字的位置
        if (!TextUtils.isEmpty(null)) {
            canvas.translate(getWidth() / 4.0F, getHeight() * 1.0f / 8);
        } else {
            // Translating by a quarter of the width centers the half-width layout; the block
            // starts three quarters of the way down the view.
            canvas.translate(getWidth() / 4.0F, getHeight() * 6.0f / 8);
        }

        // save and restore wrap the translate so it does not affect later drawing on this canvas.
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * 添加闭合的圆角矩形路径
     */
    public final void buildCornerPath(float left, float top, float right, float bottom) {
        // Reset first, so each call replaces the outline rather than appending another shape.
        maskPath.reset();
        float padding = 50;
        float requestWidth = (right - left);
        float requestHeight = (bottom - top);

        // Corner radius is 50 px, capped at half the side length so opposite corners never
        // overlap; a 60 px wide window gets 30 px corners and no straight top or bottom edge.
        float paddingLeft = requestWidth / 2 > padding ? padding : requestWidth / 2;
        float paddingTop = requestHeight / 2 > padding ? padding : requestHeight / 2;


        // Lengths of the straight segments between corners; for a 972x627 window with 50 px
        // corners these are 872 and 527.
        float lastX = requestWidth - 2 * paddingLeft;
        float lastY = requestHeight - 2 * paddingTop;
        // Starts on the right edge just below the top-right corner and traces counterclockwise
        // with relative moves: a quad curve for each corner and a straight line for each side,
        // ending at the start point.
        maskPath.moveTo(0 + right, paddingTop + top);
        maskPath.rQuadTo(0, -paddingTop, -paddingLeft, -paddingTop);
        maskPath.rLineTo(-lastX, 0);
        maskPath.rQuadTo(-paddingLeft, 0, -paddingLeft, paddingTop);
        maskPath.rLineTo(0, lastY);
        maskPath.rQuadTo(0, paddingTop, paddingLeft, paddingTop);
        maskPath.rLineTo(lastX, 0);
        maskPath.rQuadTo(paddingLeft, 0, paddingLeft, -paddingTop);
        maskPath.rLineTo(0, -lastY);

        // Closing makes the outline a closed shape, so the CLEAR paint's default fill covers the
        // whole interior.
        maskPath.close();
    }


    /**
     * Called from every constructor. It loads the front ID locator as the default drawable,
     * decodes and rescales the icons, and takes the default laser color from resources.
     */
    public final void loadResources() {
        locatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);

        lightOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_on);
        // Rescaled to 80x80 because onDraw and onTouchEvent place and hit-test the icon as an 80
        // px square (the ±40 offsets).
        lightOnBitmap = Bitmap.createScaledBitmap(lightOnBitmap, 80, 80, true);// 设置图片大小
        lightOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_light_off);
        lightOffBitmap = Bitmap.createScaledBitmap(lightOffBitmap, 80, 80, true);// 设置图片大小

        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_album);
        albumBitmap = Bitmap.createScaledBitmap(albumBitmap, 80, 80, true);// 设置图片大小

        captureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_capture);
        // Rescaled to 150x150 to match the ±75 px capture hit box and the 150 px drawing bands.
        captureBitmap = Bitmap.createScaledBitmap(captureBitmap, 150, 150, true);// 设置图片大小
        captureBitmapPress = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_capture_press);
        captureBitmapPress = Bitmap.createScaledBitmap(captureBitmap, 150, 150, true);// 设置图片大小

        iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(5f);


        // Both laser paints start with the resource color; onDraw replaces it with a configured
        // scan color.
        laserGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserColor = getResources().getColor(R.color.xt_scan_mask_laser);
        laserGradientPaint.setColor(laserColor);
        // 亮线
        laserGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserGlowPaint.setColor(laserColor);
    }

    /**
     * Only ACTION_DOWN and ACTION_UP reach the hit tests; all other actions go straight to the
     * default handling. A tap counts when the pointer is less than 10 px from the down position on
     * both axes. The event is always passed to super, so the return value comes from View.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // 只在按下和抬起时判断点击
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers the down point for the movement check against the later up event.
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Each hit box below mirrors an icon rectangle from onDraw, and most are computed from
        // visibleRect, the same clamped bounds used for drawing.
        if (Math.abs(event.getX() - touchDownX) < 10 && Math.abs(event.getY() - touchDownY) < 10) {
            float x = event.getX();
            float y = event.getY();

            if (scanConfig.isForceVertical()) {
                // 竖屏
                if (maskType == RECOGNIZE_TYPE_OCR) {
                    //点击位置在拍照按钮内
                    if (x > getWidth() / 2.0f - 75
                            && x < getWidth() / 2.0f + 75
                            && y > getHeight() - 300
                            && y < getHeight() - 150) {//拍照
                        if (scanAnalyserCallback != null) {
                            Log.d("ttttttt", "take photo");
                            // Sets the analyzer flag only when an analyser callback has been
                            // attached.
                            ScanAnalyzer.requestOnce = true;
                        }
                    }

                    // OCR-mode album box: the 80 px square drawn 400 px above the window top,
                    // spanning top-400 to top-320.
                    if (x > getWidth() / 2.0f - 40
                            && x < getWidth() / 2.0f + 40
                            && y > visibleRect.top - 400
                            && y < visibleRect.top - 320) {
                        // 相册
                        if (scanConfig.isShowPhotoAlbum()) {
                            ((ScanActivityController)actionCallback).openAlbum();
                        }
                    }
                } else if (x > getWidth() / 2.0f - 40
                        && x < getWidth() / 2.0f + 40
                        && y > visibleRect.top - 160
                        && y < visibleRect.top - 80) {
                    // 相册
                    if (scanConfig.isShowPhotoAlbum()) {
                        ((ScanActivityController)actionCallback).openAlbum();
                    }
                }

                // Torch box: the 80 px square from 80 to 160 px below the window bottom,
                // horizontally centered.
                if (x > getWidth() / 2.0f - 40
                        && x < getWidth() / 2.0f + 40
                        && y > visibleRect.bottom + 80
                        && y < visibleRect.bottom + 160) {//手电筒
                    if (scanConfig.isShowLightController()) {
                        //手电筒按钮
                        lightOn = !lightOn;
                        // Redraws so the icon matches the new lightOn state, then asks the
                        // controller to switch the torch to that state.
                        invalidate();//修改bitmap后刷新
                        if (lightOn) {
                            ((ScanActivityController)actionCallback).turnOnTorch();
                        } else {
                            ((ScanActivityController)actionCallback).turnOffTorch();
                        }
                    }
                }
                // This capture-band check only logs; the capture request itself is made in the
                // check above.
                if (maskType == RECOGNIZE_TYPE_OCR) {
                    if (x > getWidth() / 2.0f - 75
                            && x < getWidth() / 2.0f + 75
                            && y > getHeight() - 300
                            && y < getHeight() - 150) {
                        XtScannerLog.d(ScanActivityController.class, "onCapture");
                    }
                }
            } else {
                // 横屏
                if (x > getWidth() - 100 && x < getWidth() - 20 && y > getHeight() / 2.0f - 40 && y < getHeight() / 2.0f + 40) {
                    //手电筒按钮
                    if (scanConfig.isShowLightController()) {
                        // Landscape torch box spans x from width-100 to width-20, the drawn 80 px
                        // icon.
                        lightOn = !lightOn;
                        invalidate();//修改bitmap后刷新
                        if (lightOn) {
                            ((ScanActivityController)actionCallback).turnOnTorch();
                        } else {
                            ((ScanActivityController)actionCallback).turnOffTorch();
                        }
                    }
                }
                // Landscape album box spans x from 0 to 80, centered vertically like the drawn
                // icon.
                if (x > 0
                        && x < 20 + 60
                        && y > getHeight() / 2.0f - 40
                        && y < getHeight() / 2.0f + 40) {
                    //相册按钮
                    if (scanConfig.isShowPhotoAlbum()) {
                        ((ScanActivityController)actionCallback).openAlbum();
                    }
                }
                // Landscape capture band is the bottom 150 px of the view; a hit here only logs.
                if (maskType == RECOGNIZE_TYPE_OCR) {
                    //点击位置在拍摄按钮内
                    if (x > getWidth() / 2.0f - 75
                            && x < getWidth() / 2.0f + 75
                            && y > getHeight() - 150
                            && y < getHeight()) {//拍照
                        XtScannerLog.d(ScanActivityController.class, "onCapture");
                    }
                }
            }

        }
        return super.onTouchEvent(event);
    }


    /**
     * Removes listeners before cancelling so no further frame update reaches the listener, then
     * nulls the field so the next onDraw with a scan color builds a new animator.
     */
    public final void stopLaserAnimation() {
        if (laserAnimator != null) {
            laserAnimator.removeAllUpdateListeners();// 移除所有更新监听器
            laserAnimator.cancel();// 取消动画
            laserAnimator.end(); // 结束动画
            laserAnimator = null;
        }
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    /**
     * Also loads the matching locator drawable for the two ID-card types and requests a redraw.
     */
    public void setMaskType(int maskType) {
        XtScannerLog.d(getClass(), "setMaskType:" + maskType);
        this.maskType = maskType;
        if (maskType == RECOGNIZE_TYPE_ID_CARD_FRONT) {
            locatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_front, null);
        } else if (maskType == RECOGNIZE_TYPE_ID_CARD_NATION) {
            locatorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ocr_id_card_locator_back, null);
        }
        invalidate();
    }



    /**
     * The object stored here must be a ScanActivityController, because onTouchEvent casts it to
     * that type before calling it.
     */
    public void setMaskViewActionCallback(ScanProbe actionCallback) {
        this.actionCallback = actionCallback;
    }


    @Override
    public void setScanAnalyserCallback(AnalyzerHook scanAnalyserCallback) {
        this.scanAnalyserCallback = scanAnalyserCallback;
    }

    /**
     * Applies a configuration: it sets the type and locator, sets the mask color from a non-empty
     * background string (Color.parseColor throws on an unparseable one), and restarts the laser
     * when a scan color is given.
     */
    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        // Calls setMaskType, which requests a redraw, so scanConfig has to be assigned before this
        // call.
        setMaskType(scanConfig.getRecognizeType());
        String maskBg = scanConfig.getBgColor();
        if (!TextUtils.isEmpty(maskBg)) {
            maskColor = Color.parseColor(maskBg);
        }
        // Stopping the laser here makes the next onDraw recreate the animator with the current
        // frame and color.
        if (!TextUtils.isEmpty(scanConfig.getScanColor())) {
            stopLaserAnimation();
        }
        this.invalidate();
    }



    private final ArrayList<ScanFrame> mFrames = new ArrayList<>();
    /**
     * Receives the laser color and the vertical gradient shader in onDraw; loadResources creates
     * it.
     */
    public Paint laserGradientPaint;

}
