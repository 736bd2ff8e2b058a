/*
 * Reports finished image paths with their OCR results, or an error message.
 */
package scan.callback;

import com.xt.ocr.vision.OCRResult;

import java.util.List;

public interface ResultCallback {
    void onAllDone(List<String> imgPaths, List<OCRResult> ocrResults);

    void onError(String message);
}
