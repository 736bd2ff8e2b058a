/*
 * Runs OCR over a list of image URIs picked from the album, meant to run as a Runnable on a worker
 * thread. It initializes the model through the service, then for each URI decodes a bitmap,
 * converts it to ARGB_8888 and runs the shared predictor. The callback gets either onError once,
 * or onAllDone once with paths and results in the same order as the URIs.
 */
package app.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.service.AlbumOCRService;
import com.xt.ocr.vision.OCRResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import scan.ocr.OcrPredictor;
import scan.callback.ResultCallback;

/**
 * 相册 OCR 识别任务。
 */
public final class AlbumOcrTask implements Runnable {

    public final AlbumOCRService service;
    public final ResultCallback callback;
    public final List uris;

    public AlbumOcrTask(AlbumOCRService service, ResultCallback callback, List uris) {
        this.service = service;
        this.callback = callback;
        this.uris = uris;
    }

    @Override
    public final void run() {
        AlbumOCRService service = this.service;

        // The model is initialized on each run; the predictor's loaded flag decides whether
        // recognition can go ahead.
        service.initModel();

        if (!OcrPredictor.instance.loaded) {
            XtScannerLog.d(AlbumOCRService.class, "OCR model init failed, abort recognition");
            // On failure only onError is called; onAllDone is never reached and no URI is touched.
            callback.onError("OCR model init failed");
            return;
        }

        List<String> paths = new ArrayList<>();
        List<OCRResult> results = new ArrayList<>();

        // Each URI adds exactly one path and one result, so both lists stay parallel to uris; an
        // empty list leads straight to onAllDone with two empty lists.
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = (Uri) uris.get(i);
            XtScannerLog.d(AlbumOCRService.class, "recognizing image[" + i + "]: " + uri);

            // 保存路径
            paths.add(uri.toString());

            // 解码 bitmap
            Context applicationContext = service.getApplicationContext();
            Bitmap bitmap = null;
            try {
                // The resolver can return null, which leaves bitmap null and is handled as a
                // decode failure below.
                InputStream is = applicationContext
                        .getContentResolver().openInputStream(uri);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (Exception e) {
                // Any exception while opening or decoding is logged and treated like an
                // undecodable image, not as a fatal error.
                XtScannerLog.printException(AlbumOCRService.class, e);
                bitmap = null;
            }

            if (bitmap == null) {
                XtScannerLog.d(AlbumOCRService.class, "failed to decode bitmap for uri: " + uri);
                // A null result keeps the index aligned with its path, so callers must expect null
                // entries.
                results.add(null);
                continue;
            }

            // 统一转换为 ARGB_8888
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                // Non-ARGB_8888 images are copied into a new immutable ARGB_8888 bitmap before
                // prediction.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            // 调用 OCR 模型
            OCRResult ocrResult = OcrPredictor.instance.predict(bitmap);
            ocrResult.initialized();

            XtScannerLog.d(AlbumOCRService.class, "image[" + i + "] text: " +
                    (ocrResult.mText != null ? ocrResult.mText.length + " items" : "null"));

            results.add(ocrResult);
        }

        // Called once all URIs are handled, including ones that failed to decode.
        callback.onAllDone(paths, results);
    }
}
