/*
 * Ends a scan for the listener's activity. Without saveImage it sets result code 2 and posts
 * ScanFinishRunnable to close the camera and finish. Otherwise it saves the bitmap, adds its URI
 * as imagePath and finishes with success.
 */
package app.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.ui.ScanActivity;

import scan.support.BitmapUtils;

/**
 * 扫描结果处理 Runnable 工具类。
 */
public final class ScanResultRunnable implements Runnable {

    public final ScanResultListener owner;
    public final boolean saveImage;
    public final Bitmap bitmap;
    public final JSONObject resultJson;

    public ScanResultRunnable(ScanResultListener owner, boolean saveImage, Bitmap bitmap, JSONObject resultJson) {
        this.owner = owner;
        this.saveImage = saveImage;
        this.bitmap = bitmap;
        this.resultJson = resultJson;
    }

    @Override
    public final void run() {
        if (!saveImage) {
            // The result is set before the finish runnable is posted, so the caller receives code
            // 2 with an empty Intent.
            owner.activity.setResult(2, new Intent());
            owner.activity.runOnUiThread(new ScanFinishRunnable(owner.activity));
            return;
        }
        // Saving happens before the stale-image cleanup thread starts; a null URI only omits
        // imagePath.
        Uri savedPath = BitmapUtils.saveBitmap(owner.activity.getApplicationContext(), bitmap);
        new Thread(new java.lang.Runnable() {
            public final void run() {
                BitmapUtils.deleteStaleImages(owner.activity);
            }
        }).start();
        if (savedPath != null) {
            resultJson.put("imagePath", savedPath.toString());
        }
        // The JSON is sent whether or not the image was saved.
        ScanActivity.finishWithSuccess(owner.activity, resultJson.toJSONString());
    }
}
