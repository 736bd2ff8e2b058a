/*
 * Turns raw OCR boxes and texts into a JSON list, saves the image and finishes the scan screen
 * with that JSON as its success result.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.ui.ScanActivity;
import com.xt.ocr.vision.OCRResult;

import app.scan.ResultSaveRunnable;
import app.scan.ScanResultHandler;
import scan.support.BitmapUtils;

import java.util.HashSet;

public final class OcrResultExporter {
   public static OcrResultExporter instance;
   public ScanResultHandler callback;

   /**
    * Needs callback set, ocrResult.mText at least as long as mBoxes, and each box holding at least
    * six ints. Always returns true.
    */
   public final boolean exportResult(Bitmap bitmap, OCRResult ocrResult) {
      JSONArray textItems = new JSONArray();
      if (ocrResult.mBoxes != null) {
         for (int i = 0; i < ocrResult.mBoxes.length; ++i) {
            int[] box = ocrResult.mBoxes[i];
            JSONObject item = new JSONObject();
            JSONObject firstPoint = new JSONObject();
            firstPoint.put("x", box[0]);
            firstPoint.put("y", box[1]);
            item.put("firstPoint", firstPoint);
            JSONObject secondPoint = new JSONObject();
            // The second point is the third (x, y) pair of the box, indexes 4 and 5.
            secondPoint.put("x", box[4]);
            secondPoint.put("y", box[5]);
            item.put("secondPoint", secondPoint);
            item.put("text", ocrResult.mText[i]);
            textItems.add(item);
         }
      }

      ScanResultHandler handler = this.callback;
      Uri imageUri = BitmapUtils.saveBitmap(handler.activity.getApplicationContext(), bitmap);
      (new Thread(new ResultSaveRunnable(handler))).start();
      JSONObject resultJson = new JSONObject();
      // saveBitmap can give back null, and then imagePath is omitted from the result.
      if (imageUri != null) {
         resultJson.put("imagePath", imageUri.toString());
      }

      resultJson.put("textItems", textItems);
      ScanActivity.finishWithSuccess(handler.activity, resultJson.toJSONString());
      return true;
   }

   public final void setCallback(ScanResultHandler callback) {
      this.callback = callback;
   }

   static {
      new HashSet<>();
   }
}
