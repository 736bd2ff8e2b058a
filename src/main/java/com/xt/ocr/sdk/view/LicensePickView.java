/*
 * Custom view that draws OCR text boxes over the scanned image and lets the user tag each box with
 * a field type from an on-screen menu, then returns the tagged text as JSON. setImg must be
 * called, and then loadResult, before the view is drawn: loadResult builds regions from OCR boxes,
 * builds menu entries from a type configuration plus OK, cancel and clear entries, and pre-tags
 * regions that contain values from a previous result. onDraw maps region coordinates to view space
 * once and lays out the menu. onTouchEvent switches between browsing, where tapping a box opens
 * the menu, and pick mode, where moving over a type chooses it and OK, cancel or clear closes the
 * menu. The side icons send the result or a cancel message through the callback on the activity's
 * UI thread.
 */
package com.xt.ocr.sdk.view;

import scan.callback.ScanFilter;

import app.ocr.model.ScanArea;
import app.ocr.model.ScanRegion;

import app.scan.ScanResultListener;
import app.scan.ScanResultRunnable;

import scan.support.DeviceHelper;
import scan.view.ScanRegionComparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.R;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LicensePickView extends View {

    /**
     * Maps each typeTag to its typeName from the configuration; filled in loadResult and used to
     * label pre-tagged regions.
     */
    public final HashMap<String,String> typeNames = new HashMap<>();
    /**
     * One region per OCR box; bounds start in image pixels and are rewritten in place to view
     * pixels on the first draw, which the highlighted flag records.
     */
    public final ArrayList<ScanRegion> textBoxes;
    /**
     * Menu entries in layout order: type entries first, then OK, cancel and clear, whose count
     * values 2, 1 and 3 mark them as controls.
     */
    public final ArrayList<ScanArea> optionItems;

    public Bitmap cancelBitmap;

    public Bitmap okBitmap;

    /**
     * Type entry most recently locked by a move gesture in pick mode; OK applies it and every exit
     * from pick mode clears it.
     */
    public ScanArea selectedItem;

    /**
     * True while the type menu is shown; set by tapping a text box and cleared by any control
     * entry.
     */
    public boolean pickMode;
    // 本次识别图像
    public Bitmap sourceImage;

    public Paint strokePaint;
    public Paint borderPaint;
    public Paint maskPaint;
    public Paint smallTextPaint;
    public Paint titlePaint;
    public Paint boxPaint;
    public Paint panelPaint;
    public Paint bigTextPaint;
    public Paint selectedMaskPaint;
    /**
     * Position of the last ACTION_DOWN, compared on ACTION_UP to decide whether the gesture was a
     * tap.
     */
    public float downX;
    public float downY;
    /**
     * Must actually be a ScanResultListener, since both result methods cast it to that type.
     */
    public ScanFilter callback;

    /**
     * Must be set before any region is drawn, because onDraw divides by this image's width and
     * height to scale the boxes.
     */
    public void setImg(Bitmap image) {
        sourceImage = image;
    }

    public void setPickResultCallback(ScanFilter callback) {
        this.callback = callback;
    }

    public void setImageView(ImageView imageView) {
    }

    public LicensePickView(Context context) {
        super(context);
        textBoxes = new ArrayList<>();
        optionItems = new ArrayList<>();

        pickMode = false;
        initPaints();
    }

    public LicensePickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBoxes = new ArrayList<>();
        optionItems = new ArrayList<>();
        pickMode = false;
        initPaints();
    }

    public LicensePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textBoxes = new ArrayList<>();
        optionItems = new ArrayList<>();
        pickMode = false;
        initPaints();
    }

    /**
     * Loads the OK and cancel icons scaled to 100x100 pixels, matching the 100-pixel hit zones
     * tested in onTouchEvent, then builds the paints; the text sizes are 20, 30 and 40 pixels.
     */
    public final void initPaints() {
        okBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_ok);
        okBitmap = Bitmap.createScaledBitmap(okBitmap, 100, 100, true);
        cancelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ocr_cancel);
        cancelBitmap = Bitmap.createScaledBitmap(cancelBitmap, 100, 100, true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5f);

        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5f);

        boxPaint = new Paint();
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.FILL);

        panelPaint = new Paint();
        panelPaint.setColor(Color.YELLOW);
        panelPaint.setStyle(Paint.Style.FILL);

        maskPaint = new Paint();
        maskPaint.setColor(Color.GRAY);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(80);

        selectedMaskPaint = new Paint();
        selectedMaskPaint.setColor(Color.RED);
        selectedMaskPaint.setStyle(Paint.Style.FILL);
        selectedMaskPaint.setAlpha(80);

        smallTextPaint = new Paint();
        smallTextPaint.setColor(Color.RED);
        smallTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        smallTextPaint.setTextSize(0x14);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);

        titlePaint = new Paint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(0x1e);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        bigTextPaint = new Paint();
        bigTextPaint.setColor(Color.BLACK);
        bigTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        bigTextPaint.setTextSize(0x28);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        for (ScanRegion region : textBoxes) {
            if (!region.highlighted) {
                float scale;
                int offsetX;
                int offsetY;

                // Fit-inside scaling: if the view is relatively wider than the image, the height
                // limits the scale. Example: view 1080x1920 and image 1000x2000 give ratios 0.5625
                // > 0.5, so scale = 1920/2000 = 0.96, the image spans 960x1920, offsetX =
                // (1080-960)/2 = 60 and offsetY = 0; a box left edge of 100 becomes 100*0.96+60 =
                // 156.
                if ((float) getWidth() / getHeight() > (float) sourceImage.getWidth() / sourceImage.getHeight()) {
                    scale = (float) getHeight() / sourceImage.getHeight();
                } else {
                    scale = (float) getWidth() / sourceImage.getWidth();
                }

                offsetX = (getWidth() - (int) (sourceImage.getWidth() * scale)) / 0x2;
                offsetY = (getHeight() - (int) (sourceImage.getHeight() * scale)) / 0x2;
                region.bounds.left = (int) (region.bounds.left * scale + offsetX);
                region.bounds.top = (int) (region.bounds.top * scale + offsetY);
                region.bounds.right = (int) (region.bounds.right * scale + offsetX);
                region.bounds.bottom = (int) (region.bounds.bottom * scale + offsetY);

                // Marks the region as converted so later redraws do not scale it again; loadResult
                // creates fresh regions, which start unconverted.
                region.highlighted = true;
            }

            // Tagged regions get a translucent fill with their label text centered; untagged ones
            // get only a gray outline.
            if (region.selected) {
                canvas.drawRect(region.bounds, maskPaint);
                canvas.drawText(region.text, region.bounds.centerX(), region.bounds.centerY(), smallTextPaint);
            } else {
                canvas.drawRect(region.bounds, strokePaint);
            }
        }

        if (pickMode) {
            // The area below a 100-pixel top margin, minus 100 pixels more, is split into 10 rows;
            // a 1920-pixel view gives rows of 172, with the title panel from y=100 to y=272, 1000
            // pixels wide and centered.
            int height = (getHeight() - 200) / 10;

            canvas.drawRect(getWidth() / 2.0f - 500, 100, getWidth() / 2.0f + 500, 100 + height, panelPaint);

            for (ScanRegion selectedRegion : textBoxes) {
                // Enabled regions are the ones the user tapped to open the menu; each one's tag is
                // drawn as the panel title and the region is filled translucent red.
                if (selectedRegion.enabled) {
                    canvas.drawText(selectedRegion.tag, getWidth() / 2.0f, height / 2.0f + 100, titlePaint);
                    canvas.drawRect(selectedRegion.bounds, selectedMaskPaint);
                }
            }

            // Each entry gets its rectangle once, marked by flagged, using the view size at the
            // first pick-mode draw. Up to nine entries form one centered column 400 wide, starting
            // at row 1 below the title; with rows of 172, the first entry spans y 272 to 444.
            // Because three control entries are always present, six or fewer types keep a single
            // column.
            if (optionItems.size() <= 0x9) {
                int index = 0x1;
                for (ScanArea scanArea : optionItems) {
                    if (!scanArea.flagged) {
                        scanArea.area.left = getWidth() / 2 - 200;
                        scanArea.area.top = index * height + 100;
                        scanArea.area.right = getWidth() / 2 + 200;
                        scanArea.area.bottom = (index + 1) * height + 100;
                        scanArea.flagged = true;
                    }
                    index++;
                }
            } else {
                // With more than nine entries, the first nine fill a left column 400 wide and
                // later ones fill a right column that restarts at row 1, since position 10 gives
                // (10-9)*height+100.
                int position = 0x1;
                for (ScanArea scanArea : optionItems) {
                    if (!scanArea.flagged) {
                        if (position <= 0x9) {
                            scanArea.area.left = getWidth() / 2 - 400;
                            scanArea.area.top = position * height + 100;
                            scanArea.area.right = getWidth() / 2;
                            scanArea.area.bottom = (position + 1) * height + 100;
                            scanArea.flagged = true;
                        } else {
                            scanArea.area.left = getWidth() / 2;
                            scanArea.area.top = (position - 0x9) * height + 100;
                            scanArea.area.right = getWidth() / 2 + 400;
                            scanArea.area.bottom = (position - 0x8) * height + 100;
                            scanArea.flagged = true;
                        }
                    }
                    position++;
                }
            }

            // Type entries are yellow when locked and blue otherwise; control entries are then
            // painted over in red for cancel, green for OK and white for clear. Each gets a gray
            // border and its name lowered by height/6 so the text sits near the vertical center.
            for (ScanArea scanArea : optionItems) {
                if (scanArea.locked) {
                    boxPaint.setColor(Color.YELLOW);
                    canvas.drawRect(scanArea.area, boxPaint);
                } else {
                    boxPaint.setColor(Color.BLUE);
                    canvas.drawRect(scanArea.area, boxPaint);
                }
                if (scanArea.count == 0x1) {
                    boxPaint.setColor(Color.RED);
                    canvas.drawRect(scanArea.area, boxPaint);
                } else if (scanArea.count == 0x2) {
                    boxPaint.setColor(Color.GREEN);
                    canvas.drawRect(scanArea.area, boxPaint);
                } else if (scanArea.count == 0x3) {
                    boxPaint.setColor(Color.WHITE);
                    canvas.drawRect(scanArea.area, boxPaint);
                }
                canvas.drawRect(scanArea.area, borderPaint);

                canvas.drawText(scanArea.name,
                        scanArea.area.centerX(),
                        scanArea.area.centerY() + height / 6.0f,
                        bigTextPaint);
            }
        }
        // The icons are drawn on every frame at the left and right edges, starting at the vertical
        // middle, matching the 100x100 zones that ACTION_UP tests.
        canvas.drawBitmap(cancelBitmap, 0f, getHeight() / 2, null);
        canvas.drawBitmap(okBitmap, getWidth() - 100, getHeight() / 2, null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // Returning true here makes the view receive the following MOVE and UP events of this
            // gesture.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();

                // Only type entries (count 0) react to moves. If the pointer is over one, that
                // entry is locked and becomes selectedItem, and every other type entry is
                // unlocked; if it is over none, nothing changes, so the last choice survives the
                // pointer leaving the menu.
                if (pickMode) {
                    boolean selected = false;
                    for (ScanArea option : optionItems) {
                        if (option.count == 0x0) {
                            if (option.contains(moveX, moveY)) {
                                selected = true;
                            }
                        }
                    }
                    if (selected) {
                        for (ScanArea item : optionItems) {
                            if (item.count == 0x0) {
                                if (item.contains(moveX, moveY)) {
                                    if (!item.locked) {
                                        item.locked = true;

                                        selectedItem = item;

                                        invalidate();
                                    }
                                } else {
                                    if (item.locked) {
                                        item.locked = false;

                                        invalidate();
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // A tap is an UP within 10 pixels of the DOWN point on both axes; longer drags
                // trigger nothing here.
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                    int clickX = (int) event.getX();
                    int clickY = (int) event.getY();

                    if (pickMode) {
                        // Taps act only on control entries; type entries are chosen by movement
                        // instead.
                        for (ScanArea cDescriptor : optionItems) {
                            if (cDescriptor.count == 0x0) {
                                continue;
                            }

                            if (cDescriptor.contains(clickX, clickY)) {
                                // Cancel leaves pick mode, unlocks all entries and disables all
                                // regions, with no change to any tag.
                                if (cDescriptor.count == 0x1) {
                                    pickMode = false;
                                    for (ScanArea option : optionItems) {
                                        option.locked = false;
                                    }
                                    for (ScanRegion textBox : textBoxes) {
                                        textBox.enabled = false;
                                    }

                                    selectedItem = null;
                                    invalidate();
                                } else if (cDescriptor.count == 0x2) {

                                    // OK tags each enabled region with the chosen type: title gets
                                    // the type tag and index takes the next value of the counter
                                    // that loadResult resets to 1. The first assignment after a
                                    // load becomes name-1 and the next name-2 whatever the type; a
                                    // positive index marks a manual tag. With no choice made, OK
                                    // only closes the menu.
                                    if (selectedItem != null) {
                                        for (ScanRegion selectedBox : textBoxes) {
                                            if (selectedBox.enabled) {
                                                selectedBox.title = selectedItem.value;
                                                selectedBox.index = ScanRegion.nextId++;
                                                selectedBox.text = selectedItem.name + "-" + selectedBox.index;
                                                selectedBox.selected = true;
                                                selectedBox.enabled = false;
                                            }
                                        }
                                    }

                                    pickMode = false;

                                    for (ScanArea option : optionItems) {
                                        option.locked = false;
                                    }
                                    for (ScanRegion textBox : textBoxes) {
                                        textBox.enabled = false;
                                    }

                                    selectedItem = null;
                                    invalidate();
                                } else if (cDescriptor.count == 0x3) {
                                    // Clear untags each enabled region; index -1 makes
                                    // clickCallbackOk skip it.
                                    for (ScanRegion selectedBox : textBoxes) {
                                        if (selectedBox.enabled) {
                                            selectedBox.title = null;
                                            selectedBox.index = -1;
                                            selectedBox.text = "";
                                            selectedBox.selected = false;
                                            selectedBox.enabled = false;
                                        }
                                    }

                                    pickMode = false;

                                    for (ScanArea option : optionItems) {
                                        option.locked = false;
                                    }
                                    for (ScanRegion textBox : textBoxes) {
                                        textBox.enabled = false;
                                    }

                                    selectedItem = null;
                                    invalidate();
                                }
                            }
                        }
                    } else {
                        // Outside pick mode, the left and right 100x100 zones starting at the
                        // vertical middle act as cancel and OK buttons. Any other tap enables each
                        // region whose view-space bounds strictly contain the point, opens the
                        // menu if one matched, and disables the rest.
                        if ((clickX > 0 && clickX < 100)
                                && (clickY > getHeight() / 2 && clickY < getHeight() / 2 + 100)) {
                            clickCallbackCancel();
                        } else if ((clickX > getWidth() - 100 && clickX < getWidth())
                                && (clickY > getHeight() / 2 && clickY < getHeight() / 2 + 100)) {
                            clickCallbackOk();
                        } else {
                            for (ScanRegion region : textBoxes) {
                                if (clickX > region.bounds.left && clickX < region.bounds.right &&
                                        clickY > region.bounds.top && clickY < region.bounds.bottom) {
                                    region.enabled = true;
                                    pickMode = true;
                                } else {
                                    if (region.enabled) {
                                        region.enabled = false;
                                    }
                                }
                            }

                            invalidate();
                        }
                    }
                }
                break;
            default:
                break;
        }

        // After MOVE and UP, the event falls through to View's default handling, whose result is
        // returned.
        return super.onTouchEvent(event);
    }

    /**
     * Reports a failed scan with msg "canceled" plus the source image, posted to the listener
     * activity's UI thread; the cast throws if the callback is not a ScanResultListener.
     */
    private void clickCallbackCancel() {
        XtScannerLog.d(this.getClass(), "clickCallbackCancel");
        JSONObject backContent = new JSONObject();
        backContent.put("msg", "canceled");
        ScanResultListener scanResultListener = (ScanResultListener) callback;
        scanResultListener.activity.runOnUiThread(new ScanResultRunnable(scanResultListener, false, sourceImage, backContent));
    }

    /**
     * Sorts regions with ScanRegionComparator so that, for each title, texts are joined in the
     * comparator's order. Regions with a negative index are skipped. Pre-tagged regions (index 0)
     * add their matched label and manually tagged ones add their tag. Values under the same title
     * join with no separator, so "AB" then "CD" give "ABCD".
     */
    private void clickCallbackOk() {
        XtScannerLog.d(this.getClass(), "clickCallbackOk");
        Collections.sort(textBoxes, new ScanRegionComparator());

        JSONObject json = new JSONObject();
        for (ScanRegion region : textBoxes) {
            String content = json.getString(region.title);
            if (region.index < 0) {
                continue;
            }
            if (region.index == 0) {
                if (TextUtils.isEmpty(content)) {
                    json.put(region.title, region.label);
                } else {
                    json.put(region.title, content + region.label);
                }
            } else {
                if (TextUtils.isEmpty(content)) {
                    json.put(region.title, region.tag);
                } else {
                    json.put(region.title, content + region.tag);
                }
            }
        }
        ScanResultListener scanResultListener = (ScanResultListener) callback;
        scanResultListener.activity.runOnUiThread(new ScanResultRunnable(scanResultListener, true, sourceImage, json));
    }

    /**
     * 解析OCR结果且绘制出这个view
     * @param scannedResult OCR结果
     * @param json 配置文件
     */
    public final void loadResult(JSONObject backJson, OCRResult scannedResult, JSONArray json) {
        // Rebuilds the regions from the OCR output: each box is read as four x,y corner pairs, the
        // first and third points are taken as opposite corners, and the text at the same index in
        // mText is stripped of carriage returns.
        textBoxes.clear();
        String text;
        if (scannedResult != null && scannedResult.mBoxes != null) {
            int resultIndex = 0;
            for (int[] box : scannedResult.mBoxes) {
                // 过滤识别结果字符里回车字符
                text = DeviceHelper.stripCarriageReturns(scannedResult.mText[resultIndex]);
                ScanRegion textBox = new ScanRegion(new Rect(box[0], box[1], box[4], box[5]), text);
                textBoxes.add(textBox);
                resultIndex++;
            }
        }
        typeNames.clear();
        optionItems.clear();
        // Resets the shared counter so manual tag numbers restart at 1 for this result.
        ScanRegion.nextId = 0x1;

        // Each configuration entry must supply typeTag and typeName. It becomes a menu entry with
        // ScanArea's starting count, which the touch code must see as 0 to treat it as a type
        // choice.
        for (int index = 0; index < json.size(); index++) {
            JSONObject jType = json.getJSONObject(index);
            typeNames.put(jType.getString("typeTag"), jType.getString("typeName"));

            //option
            ScanArea opt = new ScanArea();
            opt.value = jType.getString("typeTag");
            opt.name = jType.getString("typeName");
            optionItems.add(opt);
        }

        // The control entries are appended after all types, so they are laid out last in the menu.
        ScanArea okArea = new ScanArea();
        okArea.value = "OK";
        okArea.name = getResources().getString(R.string.xt_ok);
        okArea.count = 0x2;
        optionItems.add(okArea);

        ScanArea cancelArea = new ScanArea();
        cancelArea.value = "cancel";
        cancelArea.name = getResources().getString(R.string.xt_cancel);
        cancelArea.count = 0x1;
        optionItems.add(cancelArea);

        ScanArea clearArea = new ScanArea();
        clearArea.value = "Clear";
        clearArea.name = getResources().getString(R.string.xt_clear);
        clearArea.count = 0x3;
        optionItems.add(clearArea);

        // Pre-tags regions from a previous result: for each key and value, any region whose tag
        // contains the value gets title = key, index 0, the key's type name as its text and label
        // = value. A region already tagged is replaced only by a longer value. For a tag "ABC123",
        // a value "ABC" is replaced by "ABC123" (6 > 3), but not the reverse. An empty value
        // matches every region with a non-empty tag.
        for (Object key : backJson.keySet()) {
            String tValue = backJson.getString(key.toString());
            for (ScanRegion selectedRegion : textBoxes) {
                if (TextUtils.isEmpty(selectedRegion.tag)) {
                    continue;
                }
                if (selectedRegion.tag.contains(tValue)) {
                    if (selectedRegion.selected) {
                        if (tValue.length() > selectedRegion.label.length()) {
                            selectedRegion.title = key.toString();
                            selectedRegion.index = 0x0;
                            selectedRegion.text = typeNames.get(key);
                            selectedRegion.label = tValue;
                            selectedRegion.selected = true;
                        }
                    } else {
                        selectedRegion.title = key.toString();
                        selectedRegion.index = 0x0;
                        selectedRegion.text = typeNames.get(key);
                        selectedRegion.label = tValue;
                        selectedRegion.selected = true;
                    }
                }
            }
        }
        // Redraws, which also converts the new regions to view coordinates.
        invalidate();
    }
}
