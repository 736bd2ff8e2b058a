/*
 * Draws a licence-plate scanning overlay and handles its taps. Each onDraw paints a dark mask
 * above and below a clear scan band, eight character slots, a prompt, a manual-entry button, an
 * album icon and, in manual mode, an on-screen keyboard. onTouchEvent switches between camera mode
 * and manual mode, edits the entered characters in inputStack, and hands the finished plate to
 * ScanActivity as JSON. Both methods read state shared through fields: manualInput and
 * lastClickTime are static, so every instance sees the same values. Key and slot rectangles are
 * built on the first draw, and touch hit-testing depends on them.
 */
package com.xt.ocr.sdk.view;

import scan.callback.ScanProbe;

import scan.view.ScanRegion;
import scan.view.LpLineListener;
import scan.view.ScanFrame;
import scan.view.CornerPoints;

import app.scan.ScanActivityController;

import scan.engine.AnalyzerHook;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.R;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.ui.ScanActivity;

import java.util.ArrayList;
import java.util.Stack;

public class MaskViewForCustomerLP extends View implements ScanFrame {

    public Paint laserPaint;
    public Paint laserCirclePaint;
    public int laserColor;
    public int laserHeightDefault;
    public int laserTop = 0;

    public ValueAnimator laserAnimator;
    public Rect laserRect;
    public Rect frameRect;
    /**
     * Inset in pixels from the band's left and right edges for the laser oval, and the offset
     * below the band top where the laser first starts.
     */
    public final int laserMargin = 50;
    public final boolean enabled = true;
    /**
     * Must be set through setScanConfig before the view draws outside manual mode, because onDraw
     * reads the scan colour from it without a null check.
     */
    public ScanConfig scanConfig;


    /**
     * Fill for the two mask strips; alpha 250 of 255 leaves the camera image only faintly visible
     * behind them.
     */
    public Paint backgroundPaint = null;
    // white board
    public Paint keyboardBackgroundPaint = null;
    public Paint keyStrokePaint = null;

    public Paint titlePaint;
    public Paint numberPaint;
    public Paint messagePaint;
    public Paint hintPaint;
    public Paint buttonTextPaint;
    public Paint keyTextPaint;
    public Paint linePaint;
    public Paint buttonPaint;
    public Paint scanLinePaint;
    /**
     * Eight slot underlines for the plate characters, built on the first onDraw and kept for as
     * long as the list holds exactly eight entries.
     */
    public ArrayList<CornerPoints> lineObjs;
    /**
     * Characters entered in manual mode, oldest at index 0; onTouchEvent caps it at eight so it
     * matches the eight slots.
     */
    public Stack<String> inputStack;

    /**
     * Chooses the text sizes in initPaints: below 1000 the smaller set is used. It stays 0 until
     * setDisplaySize is called, so the constructors always start with the small sizes.
     */
    public int displaySize;
    public Rect albumRect;
    public Bitmap albumBitmap;
    public Rect manualInputRect;
    /**
     * Static, so the mode is shared by every instance. It is true while the keyboard is shown, and
     * in that mode getFrameRect returns null and the laser is not drawn.
     */
    public static volatile boolean manualInput;


    public Rect cancelRect;
    public Rect okRect;

    // 绘制键盘
    public ArrayList<ScanRegion> plateKeys;
    /**
     * Thirty-three keys for the first character: four rows of eight, plus a lone search key. They
     * are shown only while inputStack is empty.
     */
    public ArrayList<ScanRegion> provinceKeys;

    /**
     * Static time of the last accepted tap. Taps that arrive less than 100 ms after it are ignored
     * by every instance.
     */
    public static volatile long lastClickTime;
    /**
     * Cast to ScanActivityController wherever it is used, so it must be an instance of that class
     * or those calls throw ClassCastException.
     */
    public ScanProbe maskViewActionCallback;

    public MaskViewForCustomerLP(Context context) {
        super(context);
        initPaints();
    }

    public MaskViewForCustomerLP(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public MaskViewForCustomerLP(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Runs from every constructor and from setDisplaySize. Besides building the paints, it resets
     * frameRect to a 100 px placeholder, leaves manual mode, and empties both the slot list and
     * the input stack. Text sizes follow displaySize: with a size of 1080 the title is 60 px,
     * while with the 0 present at construction it is 50 px.
     */
    public final void initPaints()  {

        frameRect = new Rect(0, 0, 100, 100);
        manualInput = false;
        lineObjs = new ArrayList<>();
        inputStack = new Stack<>();

        // 初始化画布背景色
        // 使用 ARGB
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(250, 0, 0, 0));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        // 初始化键盘背景色
        keyboardBackgroundPaint = new Paint();
        keyboardBackgroundPaint.setColor(Color.argb(255, 255, 255, 255));
        keyboardBackgroundPaint.setStyle(Paint.Style.FILL);
        keyStrokePaint = new Paint();
        keyStrokePaint.setColor(Color.argb(255, 220, 220, 220));
        keyStrokePaint.setStyle(Paint.Style.STROKE);
        keyStrokePaint.setStrokeWidth(5);

        // 初始化标题
        titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        if (displaySize < 1000) {
            titlePaint.setTextSize(50);
        } else {
            titlePaint.setTextSize(60);
        }
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        // 说明
        numberPaint = new Paint();
        numberPaint.setColor(Color.WHITE);
        if (displaySize < 1000) {
            numberPaint.setTextSize(35);
        } else {
            numberPaint.setTextSize(45);
        }
        numberPaint.setAntiAlias(true);
        numberPaint.setTextAlign(Paint.Align.LEFT);
        messagePaint = new Paint();
        messagePaint.setColor(Color.WHITE);
        if (displaySize < 1000) {
            messagePaint.setTextSize(30);
        } else {
            messagePaint.setTextSize(40);
        }
        messagePaint.setAntiAlias(true);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        hintPaint = new Paint();
        hintPaint.setColor(Color.WHITE);
        if (displaySize < 1000) {
            hintPaint.setTextSize(35);
        } else {
            hintPaint.setTextSize(45);
        }
        hintPaint.setTypeface(Typeface.DEFAULT_BOLD);
        hintPaint.setAntiAlias(true);
        hintPaint.setTextAlign(Paint.Align.CENTER);


        buttonTextPaint = new Paint();
        buttonTextPaint.setColor(Color.BLACK);

        if (displaySize < 1000) {
            buttonTextPaint.setTextSize(45);
        } else {
            buttonTextPaint.setTextSize(55);
        }
        buttonTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        buttonTextPaint.setAntiAlias(true);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);

        keyTextPaint = new Paint();
        keyTextPaint.setColor(Color.BLACK);

        if (displaySize < 1000) {
            keyTextPaint.setTextSize(35);
        } else {
            keyTextPaint.setTextSize(45);
        }
        keyTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        keyTextPaint.setAntiAlias(true);
        keyTextPaint.setTextAlign(Paint.Align.CENTER);


        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);

        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);

        scanLinePaint = new Paint();
        scanLinePaint.setColor(Color.CYAN);

        scanLinePaint.setStrokeWidth(3);
        scanLinePaint.setStyle(Paint.Style.STROKE);


        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setColor(Color.WHITE);
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setStrokeWidth(2);

        // The album icon is decoded and then scaled to 80 by 80 px, the same size as the albumRect
        // that onDraw uses for hit-testing.
        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ablum_customer);
        albumBitmap = Bitmap.createScaledBitmap(albumBitmap, 80, 80, true);


        laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This is only the default laser colour; onDraw replaces it with the configured scan
        // colour when the configuration has one.
        laserColor = getResources().getColor(R.color.xt_scan_mask_laser);
        laserPaint.setColor(laserColor);
        laserCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserCirclePaint.setColor(laserColor);


        // Requests a redraw so that paints rebuilt by a later setDisplaySize call take effect.
        invalidate();
    }
    @Override
    public void setScanAnalyserCallback(AnalyzerHook analyzerHook) {

    }

    @Override
    public Rect getFrameRect() {
        // Null in manual mode. Otherwise it is the 0,0,100,100 placeholder until the first
        // camera-mode draw replaces it with the scan band.
        return manualInput?null: frameRect;
    }

    /**
     * Lays everything out as fractions of the current width and height, recomputing the button,
     * album and band rectangles on every pass, so taps are always tested against the latest
     * layout. Key and slot rectangles are the exception, built once. It also restarts focusing at
     * the band centre and lazily starts the laser animator.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 获取画布的宽度和高度
        int width = getWidth();
        int height = getHeight();
        XtScannerLog.d(getClass(), "MaskViewForCustomer maskViewWidth:" + width + " maskViewHeight:" + height);


        // 绘制遮罩区

        RectF rectF = new RectF(0, 0, width, height * 7 / 40);
        // Top mask strip from 0 to 7/40 of the height; with a height of 2000 px it covers 0 to
        // 350.
        canvas.drawRect(rectF, backgroundPaint);

        // 绘制遮罩区

        RectF rectF1 = new RectF(0, height * 17 / 40, width, height);
        // Bottom mask strip from 17/40 downward. With a height of 2000 px the clear band between
        // the two strips runs from 350 to 850.
        canvas.drawRect(rectF1, backgroundPaint);


        // 说明
        canvas.drawText(getResources().getString(R.string.customer_1_license_title), width / 2, height / 20, titlePaint);

        // 说明
        canvas.drawText(getResources().getString(R.string.customer_1_license_number), width / 20, height * 2 / 30, numberPaint);


        // 绘制八条线用于车牌的展示, 位于高度的1/9处
        if (lineObjs == null || lineObjs.size() != 8) {
            // The first pass only builds the slots and calls invalidate, so the lines themselves
            // appear on the next pass. Because the list is kept while it has eight entries, the
            // slot positions stay tied to the width seen on that first draw.
            lineObjs = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                CornerPoints lineObj = new CornerPoints();
                // Each slot is 3/26 of the width, starting at width/26 and trimmed by width/100 on
                // each side. With a width of 1080, slot 0 spans x 51 to 155 and slot 7 spans x 919
                // to 1023.
                lineObj.topLeft = new Point(width / 26 + i * (width * 3 / 26) + width / 100, height / 9);
                lineObj.bottomRight = new Point(width / 26 + (i + 1) * (width * 3 / 26) - width / 100, height / 9);
                lineObjs.add(lineObj);
            }
            XtScannerLog.d(getClass(), "MaskViewForCustomer lineObjs :" + lineObjs.size());

            // Schedules the second pass that actually draws the newly built slots.
            invalidate();
        } else {
            XtScannerLog.d(getClass(), "MaskViewForCustomer start lineObjs :" + lineObjs.size());
            int index = 0;
            for (CornerPoints lineObj : lineObjs) {

                // In manual mode, slots 0 through inputStack.size() are drawn in cyan, which marks
                // the filled slots plus the next empty one. With three characters entered, slots 0
                // to 3 are cyan and slots 4 to 7 are white.
                if (index <= inputStack.size() && manualInput) {
                    canvas.drawLine(
                            lineObj.topLeft.x,
                            lineObj.topLeft.y,
                            lineObj.bottomRight.x,
                            lineObj.bottomRight.y,
                            scanLinePaint);
           
                    if (manualInput && inputStack.size() > index) {
                        // Places the character centred over its slot, 30 px above the underline.
                        canvas.drawText(inputStack.get(index), (lineObj.topLeft.x + lineObj.bottomRight.x) / 2, (lineObj.topLeft.y + lineObj.bottomRight.y) / 2 - 30, messagePaint);
                    }
                } else {
                    // Reached for every slot in camera mode and for the slots past the next one in
                    // manual mode.
                    canvas.drawLine(
                            lineObj.topLeft.x,
                            lineObj.topLeft.y,
                            lineObj.bottomRight.x,
                            lineObj.bottomRight.y,
                            linePaint);

                }
                index++;


            }
        }

        // The scan band is the unmasked strip between the two dark rectangles, so it is recomputed
        // from the current size on each draw.
        laserRect = new Rect(0, height * 7 / 40, width, height * 17 / 40);
        // Asks the controller to focus at the band centre on every redraw, in both modes.
        if (maskViewActionCallback != null) {
            ((ScanActivityController) maskViewActionCallback).startFocusAt(laserRect.centerX(), laserRect.centerY(), false, true);
        }
        if (!manualInput) {
            // 画激光线
            String scanColor = scanConfig.getScanColor();
            // An empty or null configured colour keeps the previous laser colour. A non-empty
            // value must be a format Color.parseColor accepts.
            if (!TextUtils.isEmpty(scanColor)) {
                laserColor = Color.parseColor(scanColor);
                laserPaint.setColor(laserColor);
                laserCirclePaint.setColor(laserColor);
            }
            // 4dp 转换为像素
            laserHeightDefault = (int) (getContext().getResources().getDisplayMetrics().density * 4.0F + 0.5F);
            // From here on getFrameRect reports the scan band, though only while not in manual
            // mode.
            frameRect = laserRect;
            // Sets the starting position only when laserTop is 0 or below; once it is positive,
            // the value from earlier passes is kept.
            if (laserTop <= 0) {
                laserTop = frameRect.top + laserMargin;
            }
            //画笔LinearGradient参数，开始 X，Y坐标，结束X，Y坐标，开始颜色，结束颜色。
            Shader mShader = new LinearGradient(frameRect.left, laserTop,
                    frameRect.left, laserTop + laserHeightDefault,
                    Integer.valueOf("01" + Integer.toHexString(laserColor).substring(2), 16),
                    laserColor,
                    Shader.TileMode.MIRROR);
            // The gradient runs from the laser colour with its alpha byte replaced by 01 to the
            // full laser colour, across the laser's height. It goes on laserPaint, while the oval
            // below is filled with laserCirclePaint.
            laserPaint.setShader(mShader);
            // The laser is an oval inset by laserMargin on both sides, laserHeightDefault pixels
            // tall, with its top at laserTop.
            canvas.drawOval(new RectF(frameRect.left + laserMargin, laserTop, frameRect.right - laserMargin, laserTop + laserHeightDefault), laserCirclePaint);
            // Created once and reused on later draws; cancelAnimator sets it back to null, so the
            // next camera-mode draw builds a new one. It sweeps from 2 px above the band to 2 px
            // below it and back, over 2400 ms each way, without end.
            if (laserAnimator == null) {
                laserAnimator = ValueAnimator.ofInt(laserRect.top - 2, laserRect.bottom + 2);
                laserAnimator.setRepeatCount(ValueAnimator.INFINITE);
                laserAnimator.setRepeatMode(ValueAnimator.REVERSE);
                laserAnimator.setDuration(2400L);
                laserAnimator.addUpdateListener(new LpLineListener(this));
                laserAnimator.start();
            }
        }


        // 说明
        canvas.drawText(getResources().getString(R.string.customer_1_license_msg_1), width / 2, height * 18 / 40, messagePaint);

        // 说明
        canvas.drawText(getResources().getString(R.string.customer_1_license_msg_2), width / 2, height * 39 / 80, messagePaint);

        // 说明
        if (manualInput) {
            // The hint line swaps between the manual-mode and camera-mode strings at the same
            // position, 21/40 of the height.
            canvas.drawText(getResources().getString(R.string.customer_1_license_msg_4), width / 2, height * 21 / 40, hintPaint);
        } else {
            canvas.drawText(getResources().getString(R.string.customer_1_license_msg_3), width / 2, height * 21 / 40, hintPaint);
        }

        // 绘制按钮
        manualInputRect = new Rect(width / 6, height * 23 / 40, width * 5 / 6, height * 26 / 40);

        // Cancel and OK split the manual-entry button's row into two halves, x from 1/12 to 5/12
        // and from 7/12 to 11/12. They are assigned in both modes, so they are non-null after the
        // first draw.
        cancelRect = new Rect(width / 12, height * 23 / 40, width * 5 / 12, height * 26 / 40);
        okRect = new Rect(width * 7 / 12, height * 23 / 40, width * 11 / 12, height * 26 / 40);


        // In manual mode the single entry button is replaced by the cancel and OK buttons
        // occupying its row.
        if (manualInput) {
            canvas.drawRoundRect(new RectF(cancelRect), 20, 20, buttonPaint);
            // Adding a twelfth of the button height to the centre moves the baseline down, so the
            // text sits roughly centred vertically.
            canvas.drawText(getResources().getString(R.string.customer_1_license_button_cancel), cancelRect.centerX(), cancelRect.centerY() + manualInputRect.height() / 12, buttonTextPaint);
            canvas.drawRoundRect(new RectF(okRect), 20, 20, buttonPaint);
            canvas.drawText(getResources().getString(R.string.customer_1_license_button_ok), okRect.centerX(), okRect.centerY() + manualInputRect.height() / 12, buttonTextPaint);

        } else {
            // This rectangle matches manualInputRect, so the drawn button and its tap area
            // coincide.
            canvas.drawRoundRect(new RectF(width / 6, height * 23 / 40, width * 5 / 6, height * 26 / 40), 20, 20, buttonPaint);
            canvas.drawText(getResources().getString(R.string.customer_1_license_button_msg_1), manualInputRect.centerX(), manualInputRect.centerY() + manualInputRect.height() / 12, buttonTextPaint);
        }


        // 绘制相册icon
        canvas.drawBitmap(albumBitmap, width - 200, height - 200, null);
        // Matches the 80 px icon drawn just above, with its top-left corner 200 px in from the
        // right and bottom edges.
        albumRect = new Rect(width - 200, height - 200, width - 120, height - 120);

        // 说明
        canvas.drawText(getResources().getString(R.string.customer_1_license_button_msg_2), width - 150, height - 70, messagePaint);


        // The keyboard fills the bottom 12/40 of the view, below the button row that ends at
        // 26/40, so key areas never overlap the buttons.
        Rect keyboardRect = new Rect(0, height * 28 / 40, width, height);


        // Nine-wide rows use kW1 and eight-wide rows use kW2. With a width of 1080 these are 120
        // and 135 px. Integer division can leave a thin unused strip at the right edge; for
        // example, a width of 1000 gives kW1 = 111, and 9 × 111 = 999.
        int kW1 = keyboardRect.width() / 9;
        int kW2 = keyboardRect.width() / 8;

        // Five rows share the keyboard height; with a height of 2000 px the keyboard starts at
        // 1400 and each row is 120 px.
        int kH = keyboardRect.height() / 5;
        // Built only when the list is missing or not of size 44, so key bounds also keep the size
        // seen on the first draw.
        if (plateKeys == null || plateKeys.size() != 44) {
            plateKeys = new ArrayList<>();
            for (int i = 0; i < 9; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                // First row holds the digits 1 to 9, labelled i + 1.
                keyBoardObj.bounds = new Rect(i * kW1, keyboardRect.top, (i + 1) * kW1, keyboardRect.top + kH);
                keyBoardObj.label = String.valueOf(i + 1);
                plateKeys.add(keyBoardObj);
            }
            // Second row starts with 0 and continues with A to H.
            for (int i = 0; i < 9; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW1, keyboardRect.top + kH, (i + 1) * kW1, keyboardRect.top + kH * 2);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "0";
                        break;
                    case 1:
                        keyBoardObj.label = "A";
                        break;
                    case 2:
                        keyBoardObj.label = "B";
                        break;
                    case 3:
                        keyBoardObj.label = "C";
                        break;
                    case 4:
                        keyBoardObj.label = "D";
                        break;
                    case 5:
                        keyBoardObj.label = "E";
                        break;
                    case 6:
                        keyBoardObj.label = "F";
                        break;
                    case 7:
                        keyBoardObj.label = "G";
                        break;
                    case 8:
                        keyBoardObj.label = "H";
                        break;
                }
                plateKeys.add(keyBoardObj);
            }

            for (int i = 0; i < 9; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW1, keyboardRect.top + kH * 2, (i + 1) * kW1, keyboardRect.top + kH * 3);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "I";
                        break;
                    case 1:
                        keyBoardObj.label = "J";
                        break;
                    case 2:
                        keyBoardObj.label = "K";
                        break;
                    case 3:
                        keyBoardObj.label = "L";
                        break;
                    case 4:
                        keyBoardObj.label = "M";
                        break;
                    case 5:
                        keyBoardObj.label = "N";
                        break;
                    case 6:
                        keyBoardObj.label = "O";
                        break;
                    case 7:
                        keyBoardObj.label = "P";
                        break;
                    case 8:
                        keyBoardObj.label = "Q";
                        break;
                }
                plateKeys.add(keyBoardObj);
            }
            for (int i = 0; i < 9; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW1, keyboardRect.top + kH * 3, (i + 1) * kW1, keyboardRect.top + kH * 4);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "R";
                        break;
                    case 1:
                        keyBoardObj.label = "S";
                        break;
                    case 2:
                        keyBoardObj.label = "T";
                        break;
                    case 3:
                        keyBoardObj.label = "U";
                        break;
                    case 4:
                        keyBoardObj.label = "V";
                        break;
                    case 5:
                        keyBoardObj.label = "W";
                        break;
                    case 6:
                        keyBoardObj.label = "X";
                        break;
                    case 7:
                        keyBoardObj.label = "Y";
                        break;
                    case 8:
                        keyBoardObj.label = "Z";
                        break;
                }
                plateKeys.add(keyBoardObj);
            }

            // The bottom row uses eight keys of width kW2, so it does not line up with the
            // nine-wide rows above.
            for (int i = 0; i < 8; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW2, keyboardRect.top + kH * 4, (i + 1) * kW2, keyboardRect.top + kH * 5);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "港";
                        break;
                    case 1:
                        keyBoardObj.label = "澳";
                        break;
                    case 2:
                        keyBoardObj.label = "学";
                        break;
                    case 3:
                        keyBoardObj.label = "领";
                        break;
                    case 4:
                        keyBoardObj.label = "警";
                        break;
                    case 5:
                        keyBoardObj.label = "新";
                        break;
                    case 6:
                        keyBoardObj.label = "←";
                        // selected marks this key as delete: onTouchEvent pops the last character
                        // instead of pushing the label.
                        keyBoardObj.selected = true;
                        break;
                    case 7:
                        keyBoardObj.label = "搜索";
                        // visible marks this key as search: onTouchEvent submits the entered text
                        // instead of pushing the label.
                        keyBoardObj.visible = true;
                        break;


                }
                plateKeys.add(keyBoardObj);
            }

        }

        // Built once like plateKeys, but sized by the count of 33.
        if (provinceKeys == null || provinceKeys.size() != 33) {
            provinceKeys = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW2, keyboardRect.top, (i + 1) * kW2, keyboardRect.top + kH);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "京";
                        break;
                    case 1:
                        keyBoardObj.label = "津";
                        break;
                    case 2:
                        keyBoardObj.label = "冀";
                        break;
                    case 3:
                        keyBoardObj.label = "晋";
                        break;
                    case 4:
                        keyBoardObj.label = "蒙";
                        break;
                    case 5:
                        keyBoardObj.label = "辽";
                        break;
                    case 6:
                        keyBoardObj.label = "吉";
                        break;
                    case 7:
                        keyBoardObj.label = "黑";
                        break;
                }
                provinceKeys.add(keyBoardObj);
            }
            for (int i = 0; i < 8; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW2, keyboardRect.top + kH, (i + 1) * kW2, keyboardRect.top + kH * 2);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "沪";
                        break;
                    case 1:
                        keyBoardObj.label = "苏";
                        break;
                    case 2:
                        keyBoardObj.label = "浙";
                        break;
                    case 3:
                        keyBoardObj.label = "皖";
                        break;
                    case 4:
                        keyBoardObj.label = "闽";
                        break;
                    case 5:
                        keyBoardObj.label = "赣";
                        break;
                    case 6:
                        keyBoardObj.label = "鲁";
                        break;
                    case 7:
                        keyBoardObj.label = "豫";
                        break;
                }
                provinceKeys.add(keyBoardObj);
            }


            for (int i = 0; i < 8; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW2, keyboardRect.top + kH * 2, (i + 1) * kW2, keyboardRect.top + kH * 3);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "鄂";
                        break;
                    case 1:
                        keyBoardObj.label = "湘";
                        break;
                    case 2:
                        keyBoardObj.label = "粤";
                        break;
                    case 3:
                        keyBoardObj.label = "桂";
                        break;
                    case 4:
                        keyBoardObj.label = "琼";
                        break;
                    case 5:
                        keyBoardObj.label = "渝";
                        break;
                    case 6:
                        keyBoardObj.label = "川";
                        break;
                    case 7:
                        keyBoardObj.label = "贵";
                        break;
                }
                provinceKeys.add(keyBoardObj);
            }

            for (int i = 0; i < 8; i++) {
                ScanRegion keyBoardObj = new ScanRegion();
                keyBoardObj.bounds = new Rect(i * kW2, keyboardRect.top + kH * 3, (i + 1) * kW2, keyboardRect.top + kH * 4);
                switch (i) {
                    case 0:
                        keyBoardObj.label = "云";
                        break;
                    case 1:
                        keyBoardObj.label = "藏";
                        break;
                    case 2:
                        keyBoardObj.label = "陕";
                        break;
                    case 3:
                        keyBoardObj.label = "甘";
                        break;
                    case 4:
                        keyBoardObj.label = "青";
                        break;
                    case 5:
                        keyBoardObj.label = "宁";
                        break;
                    case 6:
                        keyBoardObj.label = "新";
                        break;
                    case 7:
                        keyBoardObj.label = "←";
                        // As on the plate keyboard, selected turns this key into delete.
                        keyBoardObj.selected = true;
                        break;
                }
                provinceKeys.add(keyBoardObj);
            }


            // The search key stands alone at the left of the fifth row, one kW2 wide.
            ScanRegion keyBoardObj = new ScanRegion();
            keyBoardObj.bounds = new Rect(0, keyboardRect.top + kH * 4, kW2, keyboardRect.top + kH * 5);
            keyBoardObj.label = "搜索";
            keyBoardObj.visible = true;
            provinceKeys.add(keyBoardObj);
        }

        XtScannerLog.d(getClass(), "MaskViewForCustomer keyBoardObjs2:" + provinceKeys.size() + " keyBoardObjs1:" + plateKeys.size());

        // 绘制键盘
        XtScannerLog.d(getClass(), "MaskViewForCustomer manualInput:" + manualInput);
        // The keyboard is only shown in manual mode. Outside it, the key rectangles still exist
        // but are never hit-tested.
        if (manualInput) {
            XtScannerLog.d(getClass(), "MaskViewForCustomer draw keyboard");
            canvas.drawRect(keyboardRect, keyboardBackgroundPaint);
            // An empty stack shows the first-character keyboard; after one character has been
            // entered, the plate keyboard is shown until the stack becomes empty again.
            if (inputStack.isEmpty()) {
                for (ScanRegion keyBoardObj : provinceKeys) {
                    canvas.drawRect(keyBoardObj.bounds, keyStrokePaint);
                    canvas.drawText(keyBoardObj.label, keyBoardObj.bounds.centerX(), keyBoardObj.bounds.centerY() + keyBoardObj.bounds.height() / 12, keyTextPaint);
                }
            } else {
                for (ScanRegion keyBoardObj : plateKeys) {
                    canvas.drawRect(keyBoardObj.bounds, keyStrokePaint);

                    canvas.drawText(keyBoardObj.label, keyBoardObj.bounds.centerX(), keyBoardObj.bounds.centerY() + keyBoardObj.bounds.height() / 12, keyTextPaint);
                }
            }
        }


    }

    /**
     * Handles only press and release actions and always hands the event on to super.onTouchEvent
     * afterwards. In manual mode it acts on cancel, OK and key taps; in camera mode it acts on the
     * album icon and the manual-entry button. Each accepted tap ends by requesting a redraw.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float eventX;
        float eventY;
        switch (event.getAction()) {
            // With no break, ACTION_DOWN falls into the ACTION_UP handling, so both the press and
            // the release go through the same tap logic. The 100 ms gap check decides whether the
            // second one is acted on.
            case MotionEvent.ACTION_DOWN:
                XtScannerLog.d(getClass(), "MaskViewForCustomer onTouchEvent ACTION_DOWN");
                eventX = event.getX();
                eventY = event.getY();
                // 按下后同样按抬起处理
            case MotionEvent.ACTION_UP:
                XtScannerLog.d(getClass(), "MaskViewForCustomer onTouchEvent ACTION_UP");
                eventX = event.getX();
                eventY = event.getY();


                // The lock is per instance, while lastClickTime is static and shared across
                // instances.
                synchronized (this) {
                    XtScannerLog.d(getClass(), "MaskViewForCustomer performClick");
                    // Accepts a tap only when at least 100 ms have passed since the last accepted
                    // one. A press at t = 0 and a release at t = 80 ms give one action; a release
                    // at t = 150 ms gives a second.
                    if (System.currentTimeMillis() - lastClickTime >= 100) {
                        lastClickTime = System.currentTimeMillis();
                        XtScannerLog.d(getClass(), "MaskViewForCustomer performClick manualInput:" + manualInput);
                        if (manualInput) {
                            // Cancel leaves manual mode and discards the entered characters.
                            // Checking the keys afterwards finds nothing, because the keyboard
                            // lies below the button row.
                            if (cancelRect != null && cancelRect.contains((int) eventX, (int) eventY)) {
                                XtScannerLog.d(getClass(), "MaskViewForCustomer performClick cancelRect");
                                manualInput = false;
                                inputStack.clear();
                                invalidate();

                            }

                            // OK joins the stack from the bottom upward, so the characters come
                            // out in entry order. The result is sent as a JSON object with a
                            // single licensePlate string.
                            if (okRect != null && okRect.contains((int) eventX, (int) eventY)) {
                                XtScannerLog.d(getClass(), "MaskViewForCustomer performClick okRect");
                                JSONObject resultJson = new JSONObject();
                                StringBuffer resultBuffer = new StringBuffer();
                                for (int i = 0; i < inputStack.size(); i++) {
                                    resultBuffer.append(inputStack.get(i));
                                }
                                resultJson.put("licensePlate", resultBuffer.toString());

                                // The activity is reached through the controller, so
                                // maskViewActionCallback must be set and must be a
                                // ScanActivityController.
                                ScanActivity.finishWithSuccess(((ScanActivityController) maskViewActionCallback).activity, resultJson.toJSONString());
                                invalidate();
                            }

                            // Picks the same key set that onDraw shows: the plate keys once at
                            // least one character has been entered.
                            if (!inputStack.isEmpty()) {
                                for (ScanRegion keyBoardObj : plateKeys) {
                                    if (keyBoardObj.bounds.contains((int) eventX, (int) eventY)) {
                                        // Delete needs no emptiness check here, because this
                                        // branch only runs when the stack is non-empty.
                                        if (keyBoardObj.selected) {
                                            inputStack.pop();
                                            invalidate();
                                        } else {
                                            // Search submits in the same way as OK.
                                            if (keyBoardObj.visible) {
                                                XtScannerLog.d(getClass(), "MaskViewForCustomer performClick search");
                                                JSONObject resultJson = new JSONObject();
                                                StringBuffer resultBuffer = new StringBuffer();
                                                for (int i = 0; i < inputStack.size(); i++) {
                                                    resultBuffer.append(inputStack.get(i));
                                                }
                                                resultJson.put("licensePlate", resultBuffer.toString());
                                                ScanActivity.finishWithSuccess(((ScanActivityController) maskViewActionCallback).activity, resultJson.toJSONString());

                                                invalidate();
                                            } else {
                                                // Caps input at eight characters to match the eight
                                                // slots; once the cap is reached, further character
                                                // taps are ignored.
                                                if (inputStack.size() < 8) {
                                                    inputStack.push(keyBoardObj.label);
                                                    invalidate();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With an empty stack, a tap on a character key pushes the first
                                // character, and the next draw switches to the plate keyboard.
                                for (ScanRegion keyBoardObj : provinceKeys) {
                                    if (keyBoardObj.bounds.contains((int) eventX, (int) eventY)) {
                                        if (keyBoardObj.selected) {
                                            if (!inputStack.isEmpty()) {
                                                inputStack.pop();
                                                invalidate();
                                            }
                                        } else {
                                            // Search on this keyboard submits whatever the stack
                                            // holds; with nothing entered, licensePlate is an
                                            // empty string.
                                            if (keyBoardObj.visible) {
                                                XtScannerLog.d(getClass(), "MaskViewForCustomer performClick search");
                                                JSONObject resultJson = new JSONObject();
                                                StringBuffer resultBuffer = new StringBuffer();
                                                for (int i = 0; i < inputStack.size(); i++) {
                                                    resultBuffer.append(inputStack.get(i));
                                                }
                                                resultJson.put("licensePlate", resultBuffer.toString());
                                                ScanActivity.finishWithSuccess(((ScanActivityController) maskViewActionCallback).activity, resultJson.toJSONString());
                                                invalidate();
                                            } else {
                                                if (inputStack.size() < 8) {
                                                    inputStack.push(keyBoardObj.label);
                                                    invalidate();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // The album icon and the entry button do not overlap, so at most one
                            // of these actions runs per tap.
                            if (albumRect != null && albumRect.contains((int) eventX, (int) eventY)) {
                                ((ScanActivityController) maskViewActionCallback).openAlbum();
                            }
                            XtScannerLog.d(getClass(), "MaskViewForCustomer performClick manualInput clicked :" + manualInputRect.toString());
                            XtScannerLog.d(getClass(), "MaskViewForCustomer performClick manualInput clicked x:" + eventX + " y:" + eventY);
                            // Entering manual mode always starts from an empty stack, so the
                            // first-character keyboard appears on the next draw.
                            if (manualInputRect != null && manualInputRect.contains((int) eventX, (int) eventY)) {
                                XtScannerLog.d(getClass(), "MaskViewForCustomer performClick manualInput clicked manualInput:" + manualInput);
                                manualInput = true;
                                inputStack.clear();
                                invalidate();

                            }
                        }

                        // Every accepted tap requests a redraw, even one that hit nothing, so slot
                        // colours and the current keyboard always follow the latest state.
                        invalidate();

                    }
                }
                break;

        }
        // The tap handling never consumes the event itself; the return value comes from View's
        // default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Removes the listeners first so nothing reacts to the final animation value, then stops the
     * animator and drops it. The next camera-mode draw creates a fresh one.
     */
    public final void cancelAnimator() {
        if (laserAnimator != null) {
            laserAnimator.removeAllUpdateListeners();
            laserAnimator.cancel();
            laserAnimator.end();
            laserAnimator = null;
        }
    }

    /**
     * Besides resizing text, this reruns initPaints, which also leaves manual mode and clears the
     * entered characters and slot list; call it before the user starts typing.
     */
    public void setDisplaySize(int size) {
        Log.i("======", String.format("---set size :%d", size));
        this.displaySize = size;
        initPaints();
    }

    /**
     * The callback is later cast to ScanActivityController for focusing, opening the album and
     * finishing, so pass an instance of that class.
     */
    public void setMaskViewActionCallback(ScanProbe maskViewActionCallback) {
        this.maskViewActionCallback = maskViewActionCallback;
    }

    /**
     * Must be called before the first camera-mode draw, which reads the scan colour from this
     * configuration.
     */
    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
    }
}
