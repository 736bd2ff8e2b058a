/*
 * Holds one shared text recognizer: init builds it once and records whether it initialized, and
 * predict runs it on a bitmap. predict needs a prior init, since the recognizer is null until
 * then.
 */
package scan.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import com.xt.ocr.RuntimeOption;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;
import com.xt.ocr.vision.TextRecognizer;

/**
 * OCR 预测器：实时扫描、相册识别共用的一个模型实例。
 */
public final class OcrPredictor {

    public static final OcrPredictor instance = new OcrPredictor();

    public volatile boolean loaded = false;

    private TextRecognizer recognizer;

    public static synchronized void init(Context context) {
        if (instance.loaded) {
            return;
        }
        instance.recognizer = new TextRecognizer(new RuntimeOption());
        // loaded follows initialized(), so a failed load leaves loaded false and the next init
        // tries again.
        instance.loaded = instance.recognizer.initialized();
        XtScannerLog.d(OcrPredictor.class, "model loaded: " + instance.loaded);
    }

    public OCRResult predict(Bitmap bitmap) {
        return recognizer.predict(bitmap);
    }
}
