/*
 * Turns each CameraX analysis frame into a bitmap, crops it to the on-screen scan frame when
 * possible, runs OcrPredictor on it and hands the result to the parser chosen by the configured
 * recognize type. In plain OCR mode it skips the cropping and predicts only one frame each time
 * the static requestOnce flag is raised, exporting that result. Otherwise it maps the overlay's
 * frame rectangle from preview-view coordinates into bitmap pixels, crops, and predicts only once
 * ScanFlags.modelReady is set and the predictor reports loaded. The config field must be non-null
 * before the first frame, while a null overlay or previewView simply drops frames.
 */
package scan.engine;

import app.ocr.parser.BankCardBins;
import app.ocr.parser.BicyclePlateParser;
import app.ocr.parser.BusinessLicenseParser;
import app.ocr.parser.CardNameTable;
import app.ocr.parser.CustomLicenseParser;
import app.ocr.parser.DrivingLicenseParser;
import app.ocr.parser.FlightTicketParser;
import app.ocr.parser.ForeignIdCardParser;
import app.ocr.parser.InvoiceProcessor;
import app.ocr.parser.LicensePlateProcessor;
import app.ocr.parser.MobilePhoneParser;
import app.ocr.parser.OcrResultExporter;
import app.ocr.parser.VinParser;
import app.state.ScanFlags;
import scan.ocr.OcrPredictor;
import scan.support.BitmapUtils;
import scan.view.ScanFrame;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.vision.OCRResult;

public final class ScanAnalyzer implements ImageAnalysis.Analyzer{

    public final AnalyzerListener listener = new AnalyzerListener();

    public ScanFrame overlay;

    public ScanConfig config;

    public PreviewView previewView;

    /**
     * Static and volatile, so a write from another thread is seen by the analysis thread. In OCR
     * mode, setting it to true yields exactly one prediction and export, after which analyze
     * clears it.
     */
    public static volatile boolean requestOnce = false;

    @Override
    public final void analyze(@NonNull ImageProxy imageProxy) {
        // A failed conversion is only printed; the bitmap then stays null and the frame is dropped
        // below.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.imageProxyToBitmap(imageProxy, imageProxy.getImageInfo().getRotationDegrees());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every exit closes the proxy, because the analyzer receives no further frames until the
        // current one is closed.
        if (bitmap == null) {
            imageProxy.close();
            return;
        }
        // Plain OCR mode: frames arriving while requestOnce is false are closed untouched, so the
        // predictor runs only on demand and the whole uncropped bitmap is used.
        if (config.getRecognizeType() == ScanConfig.RecognizeType.OCR.ordinal()){
            if (requestOnce) {
                OCRResult ocrResult = OcrPredictor.instance.predict(bitmap);
                if(OcrResultExporter.instance == null)
                    OcrResultExporter.instance = new OcrResultExporter();
                OcrResultExporter.instance.exportResult(bitmap,ocrResult);
                requestOnce =false;
            }
            imageProxy.close();
            return;
        }
        Log.i("======", String.format("bitmap:%d x %d",bitmap.getWidth(),bitmap.getHeight()));
        if(previewView == null || overlay == null) {
            imageProxy.close();
            return;
        }
        Log.i("======",String.format("mPreviewView:%d x %d",previewView.getWidth(),previewView.getHeight()));
        // Scale from preview-view pixels to bitmap pixels, taken from the widths. Example: a
        // 1080-wide bitmap on a 540-wide preview gives alpha 2.
        float alpha = (float) bitmap.getWidth() / previewView.getWidth();
        Rect rect = overlay.getFrameRect();
        if(rect == null){
            imageProxy.close();
            return;
        }
        // Half the height by which the bitmap, scaled down to preview width, overhangs the
        // preview, i.e. the rows hidden above the view. Example: bitmap 1080x2400 on a 1080x2160
        // preview gives alpha 1 and padding (2400 - 2160) / 2 = 120, so a frame top of 300 maps to
        // bitmap row 420.
        float padding = (bitmap.getHeight()/alpha - previewView.getHeight()) / 2;
        Log.i("======","frameRect.left: "+rect.left+" frameRect.top:"+rect.top + "`frameRectW`:"+rect.width() + " frameRectH:" + rect.height() + " bmW:"+bitmap.getWidth()+ " bmH:"+bitmap.getHeight());
        // The general mapping adds the padding and scales by alpha. It is used for every type
        // except 3 and 9, and for types 3 and 9 too when no customer token is set.
        if((config.getRecognizeType() != 3 && config.getRecognizeType() != 9) || TextUtils.isEmpty(config.getCustomerToken())){
            rect = new Rect((int) (rect.left * alpha), (int) ((rect.top + padding) * alpha), (int) (rect.right * alpha), (int) ((rect.bottom + padding) * alpha));
        }else if(config.getRecognizeType() == 3){
            // Type 3 keeps the full bitmap width and only takes the frame's rows, without any
            // padding offset.
            rect = new Rect(0, rect.top, bitmap.getWidth(), rect.bottom);
            // When the preview is narrower than the bitmap, the rows are scaled by the width
            // ratio. Example: preview 540, bitmap 1080, frame rows 200 to 400 become 400 to 800.
            if(previewView.getWidth() < bitmap.getWidth()){
                float newAlpha = (float) bitmap.getWidth() / previewView.getWidth();
                rect = new Rect((int) (0), (int) (rect.top * newAlpha), bitmap.getWidth(), (int) (rect.bottom * newAlpha));
            }
        }else if(config.getRecognizeType() == 9){
            // Type 9 keeps the full extent along the frame's shorter side. A wide frame becomes a
            // full-width band whose rows are divided by the height ratio. Example: preview height
            // 900 and bitmap height 1800 give alpha 0.5, so a frame top of 200 becomes row 400.
            if(rect.width() > rect.height()){
                //高缩放比 = 预览高 / 旋转图高
                alpha = (float) previewView.getHeight() / bitmap.getHeight();
                Log.i("======","frameRect.left alpha: " + alpha);
                rect = new Rect(0 , (int) (rect.top / alpha), bitmap.getWidth(), (int) (rect.bottom / alpha));
            }else {
                //宽缩放比 = 预览宽 / 旋转图宽
                alpha = (float) previewView.getWidth() / bitmap.getWidth();
                rect = new Rect((int) (rect.left / alpha), 0, (int) (rect.right / alpha), bitmap.getHeight());
            }
        }
        Log.i("======","frameRect.left: "+rect.left+" frameRect.top:"+rect.top + "`frameRectW`:"+rect.width() + " frameRectH:" + rect.height() + " bmW:"+bitmap.getWidth()+ " bmH:"+bitmap.getHeight());
        // Crops only when the mapped rectangle lies fully inside the bitmap. Otherwise the whole
        // uncropped bitmap is recognized, so a bad mapping degrades to full-frame recognition
        // rather than throwing.
        if (rect.left >= 0 && rect.top >= 0
                && rect.left + rect.width() <= bitmap.getWidth()
                && rect.top + rect.height() <= bitmap.getHeight()) {
            bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        }

        // The model gate comes after the crop, so frames cropped before the model is ready are
        // discarded.
        if (!ScanFlags.modelReady) {
            imageProxy.close();
            return;
        }
        // If the predictor is not yet loaded, the frame is closed with no result and no parser
        // call.
        if (OcrPredictor.instance.loaded) {
            OCRResult ocrResult = OcrPredictor.instance.predict(bitmap);
            ocrResult.initialized();
            Log.i("======", TextUtils.isEmpty(ocrResult.mIdResult) ? "predict null" : ocrResult.mIdResult);
            // Each branch passes the recognized text, the cropped bitmap and the result object to
            // one parser. A type with no matching branch gets a prediction but no parsing.
            if (config.getRecognizeType() == ScanConfig.RecognizeType.ID_CARD_FRONT.ordinal()) {
                // The ID card front parse is tried first. Only when it returns false is the same
                // text parsed as a foreign ID card.
                if(! ForeignIdCardParser.getInstance().parseIdCardFront(ocrResult.mIdResult,bitmap,ocrResult))
                    ForeignIdCardParser.getInstance().parseForeignIdCard(ocrResult.mIdResult,bitmap,ocrResult);
            } else if (config.getRecognizeType() == ScanConfig.RecognizeType.ID_CARD_BACK.ordinal()) {
                ForeignIdCardParser.getInstance().parseIdCardBack(ocrResult.mIdResult, bitmap, ocrResult);
            }else if (config.getRecognizeType() == ScanConfig.RecognizeType.LICENSE_PLATE.ordinal()) {
                 // The frame rectangle is read again only as a guard. A null value here drops the
                 // frame after prediction has already run.
                 Rect r = overlay.getFrameRect();
                if(r == null){
                    imageProxy.close();
                    return;
                }
                // The plate is first parsed from mResult. If that fails, the same call is repeated
                // on mIdResult.
                boolean val = LicensePlateProcessor.getInstance().recognize(ocrResult.mResult,bitmap,ocrResult, false);
                if(!val) LicensePlateProcessor.getInstance().recognize(ocrResult.mIdResult,bitmap,ocrResult, false);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.BANK_CARD.ordinal()){
                BankCardBins.getInstance().recognize(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.BUSINESS_LICENSE.ordinal()){
                BusinessLicenseParser.getInstance().parse(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.CUSTOM_LICENSE.ordinal()){
                // Parsers exposed through a public static instance are created lazily on the first
                // frame of their type and reused afterwards.
                if(CustomLicenseParser.instance == null)
                    CustomLicenseParser.instance = new CustomLicenseParser();
                CustomLicenseParser.instance.parse(config.getCustomizeKeyWords(),ocrResult.mResult,config.getCustomizeKeyWords(),bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.SECURITY_LICENSE.ordinal()){
                CardNameTable.getInstance().parse(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.RECEIPT.ordinal()){
                if(InvoiceProcessor.instance == null)
                    InvoiceProcessor.instance = new InvoiceProcessor();
                InvoiceProcessor.instance.parseInvoice(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.VIN.ordinal()){
                if(VinParser.instance == null)
                    VinParser.instance = new VinParser();
                VinParser.instance.parse(ocrResult.mResult,bitmap,ocrResult, false);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.DRIVE_LICENSE.ordinal()){
                if(DrivingLicenseParser.instance == null)
                    DrivingLicenseParser.instance = new DrivingLicenseParser();
                DrivingLicenseParser.instance.parseDrivingLicense(ocrResult.mResult,bitmap,ocrResult, false);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.MOBILE_PHONE_NO.ordinal()){
                if(MobilePhoneParser.instance == null)
                    MobilePhoneParser.instance = new MobilePhoneParser();
                MobilePhoneParser.instance.parse(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.BICYCLE_PLATE.ordinal()){
                if(BicyclePlateParser.instance == null)
                    BicyclePlateParser.instance = new BicyclePlateParser();
                BicyclePlateParser.instance.parse(ocrResult.mResult,bitmap,ocrResult);
            }else if(config.getRecognizeType() == ScanConfig.RecognizeType.BOARDING_PASS.ordinal()){
                if(FlightTicketParser.instance == null)
                    FlightTicketParser.instance = new FlightTicketParser();
                FlightTicketParser.instance.parse(ocrResult.mResult,bitmap,ocrResult, false);
            }
        }
        // Normal completion path. The proxy is closed after parsing, so the next frame arrives
        // only once this one has been handled.
        imageProxy.close();
    }

}
