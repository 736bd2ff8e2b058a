/*
 * Handles one finished scan for ScanActivity. For any recognize type other than 6 it saves the
 * bitmap, and for type 1 also a cropped region, then writes the saved URIs into the result JSON
 * and finishes the activity with it. For type 6 it switches the UI to the still image and pick
 * view, then loads the result with custom tags taken from the scan config. Each save starts a
 * background thread that deletes stale images.
 */
package app.scan;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.ui.ScanActivity;
import com.xt.ocr.sdk.view.LicensePickView;
import com.xt.ocr.vision.OCRResult;

import app.ocr.parser.BusinessLicenseParser;
import scan.support.BitmapUtils;

/**
 * 扫描结果处理封装类。
 */
public final class ScanResultHandler {

    public final ScanActivity activity;

    public ScanResultHandler(ScanActivity activity) {
        this.activity = activity;
    }

    public final void onScanResult(Bitmap bitmap, JSONObject resultJson, OCRResult ocrResult) {
        // resultJson must be non-null; it is serialized here before any branch.
        XtScannerLog.d(ScanActivity.class, "ScanActivity result:" + resultJson.toJSONString());

        if (activity.scanConfig.getRecognizeType() != 6) {
            // saveBitmap can return null; then no imagePath key is written.
            Uri uri = BitmapUtils.saveBitmap(activity.getApplicationContext(), bitmap);
            // A new thread is started per save and never joined, so the cleanup may still be
            // running after the activity finishes.
            new Thread(new java.lang.Runnable() {
                public final void run() {
                    BitmapUtils.deleteStaleImages(activity);
                }
            }).start();

            if (activity.scanConfig.getRecognizeType() == 1) {
                try {
                    // The crop starts at the top edge, 3/5 across. Example: 1000x600 gives x =
                    // 600, width 333, height 360; since 3/5 + 1/3 < 1 the region stays inside the
                    // bitmap.
                    int h = (bitmap.getWidth() * 3 / 5);
                    int w = (bitmap.getHeight() * 3 / 5);
                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, h, 0, bitmap.getWidth() / 3, w);
                    Uri headIcon = BitmapUtils.saveBitmap(activity.getApplicationContext(), bitmap1);
                    new Thread(new Runnable() {
                        public final void run() {
                            BitmapUtils.deleteStaleImages(activity);
                        }
                    }).start();
                    // headIcon is added only when the crop was saved.
                    if (headIcon != null) {
                        resultJson.put("headIcon", (Object) headIcon.toString());
                    }
                } catch (Exception e) {
                    // Any crop or save failure, such as a bitmap under 3 px wide giving a
                    // zero-width crop, is only logged, and the main result still goes out without
                    // headIcon.
                    e.printStackTrace();
                }
            }

            if (uri != null) {
                resultJson.put("imagePath", (Object) uri.toString());
            }

            // Finishes with the JSON text, now holding imagePath and headIcon where saves
            // succeeded.
            ScanActivity.finishWithSuccess(activity, resultJson.toJSONString());
        } else {
            // View changes are posted to the UI thread because this handler can be called from a
            // worker.
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // The preview and every scan mask are hidden so that only the captured image
                    // and the pick view stay visible.
                    activity.previewView.setVisibility(View.GONE);
                    activity.maskView.setVisibility(View.GONE);
                    activity.lpMaskView.setVisibility(View.GONE);
                    activity.vinMaskView.setVisibility(View.GONE);
                    activity.vin2MaskView.setVisibility(View.GONE);
                    activity.vin3MaskView.setVisibility(View.GONE);
                    activity.imageView.setVisibility(View.VISIBLE);
                    activity.imageView.setImageBitmap(bitmap);
                    activity.pickView.setVisibility(View.VISIBLE);
                    activity.pickView.setImg(bitmap);

                    // The pick view gets the image view as well as the bitmap, so it can work with
                    // what is displayed.
                    activity.pickView.setImageView(activity.imageView);
                    if (activity.scanConfig.getRecognizeType() == 5) {
                        LicensePickView view = activity.pickView;
                        JSONObject json = resultJson;
                        OCRResult ocr = ocrResult;
                        BusinessLicenseParser.getInstance();
                        // Ten tags, each with a display name and a key, passed to the pick view in
                        // this order.
                        JSONArray tags = new JSONArray();
                        JSONObject tag1 = new JSONObject();
                        tag1.put("typeName", "统一社会信用代码");
                        tag1.put("typeTag", "socialCreditCode");
                        tags.add(tag1);
                        JSONObject tag2 = new JSONObject();
                        tag2.put("typeName", "证明编号");
                        tag2.put("typeTag", "businessLicenseNumber");
                        tags.add(tag2);
                        JSONObject tag3 = new JSONObject();
                        tag3.put("typeName", "营业期限");
                        tag3.put("typeTag", "validDate");
                        tags.add(tag3);
                        JSONObject tag4 = new JSONObject();
                        tag4.put("typeName", "成立日期");
                        tag4.put("typeTag", "createDate");
                        tags.add(tag4);
                        JSONObject tag5 = new JSONObject();
                        tag5.put("typeName", "名称");
                        tag5.put("typeTag", "businessName");
                        tags.add(tag5);
                        JSONObject tag6 = new JSONObject();
                        tag6.put("typeName", "类型");
                        tag6.put("typeTag", "businessType");
                        tags.add(tag6);
                        JSONObject tag7 = new JSONObject();
                        tag7.put("typeName", "法定代表人");
                        tag7.put("typeTag", "legalPeople");
                        tags.add(tag7);
                        JSONObject tag8 = new JSONObject();
                        tag8.put("typeName", "经营范围");
                        tag8.put("typeTag", "businessArea");
                        tags.add(tag8);
                        JSONObject tag9 = new JSONObject();
                        tag9.put("typeName", "注册资本");
                        tag9.put("typeTag", "registerMoney");
                        tags.add(tag9);
                        JSONObject tag10 = new JSONObject();
                        tag10.put("typeName", "住所");
                        tag10.put("typeTag", "businessAddress");
                        tags.add(tag10);
                        view.loadResult(json, ocr, tags);
                    } else if (activity.scanConfig.getRecognizeType() == 6) {
                        // Custom tags come from the config as a JSON array string and are parsed
                        // here on each call.
                        JSONArray tags = JSONArray.parseArray(activity.scanConfig.getCustomizeTags());
                        activity.pickView.loadResult(resultJson, ocrResult, tags);
                    }
                }
            });
        }
    }
}
