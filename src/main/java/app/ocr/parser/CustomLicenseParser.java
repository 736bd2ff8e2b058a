/*
 * Accepts OCR text as a custom document when every '###'-separated keyword occurs in it. In that
 * case it calls the stored handler with an empty JSONObject; the second string only has to be
 * non-empty for parsing to proceed.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

/**
 * 自定义证件解析器
 * <p>
 * 职责：判断 OCR 文本是否为自定义证件（关键词包含判断），是则触发回调。
 * 结果：空 JSONObject。
 */
public final class CustomLicenseParser {

    public static CustomLicenseParser instance;

    public ScanResultHandler resultCallback;

    public CustomLicenseParser() {}

    /**
     * @param keyWords             自定义关键词（"###" 分隔）
     * @param text                 OCR 文本
     * @param drivingLicenseString 驾驶证查询字符串（为空时不处理）
     * @param modelBmp             识别的图片
     * @param result               OCR 原始结果
     * @return true=已处理, false=未匹配
     */
    public final boolean parse(String keyWords, String text, String drivingLicenseString,
                               Bitmap modelBmp, OCRResult result) {
        // Both strings are checked again after carriage returns are removed, because text made
        // only of those characters would pass this first check.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(drivingLicenseString)) {
            return false;
        }

        text = DeviceHelper.stripCarriageReturns(text);
        drivingLicenseString = DeviceHelper.stripCarriageReturns(drivingLicenseString);
        keyWords = DeviceHelper.stripCarriageReturns(keyWords);

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(drivingLicenseString)) {
            return false;
        }

        JSONObject res = new JSONObject();

        XtScannerLog.d(CustomLicenseParser.class, "processCustomizedLicenseText text:" + text);
        // All keywords must be present, and the first missing one ends the call with false. An
        // empty segment always matches, because String.contains("") is true, so an empty keyword
        // string accepts any text.
        for (String keyWord : keyWords.split("###")) {
            XtScannerLog.d(CustomLicenseParser.class, "processCustomizedLicenseText keyWord:" + keyWord);
            if (text.contains(keyWord)) {
                XtScannerLog.d(CustomLicenseParser.class, "processCustomizedLicenseText  contain keyWord:" + keyWord);
            } else {
                return false;
            }
        }

        // The handler is called without a null check, so setCallback must have run first.
        resultCallback.onScanResult(modelBmp, res, result);
        return true;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }
}
