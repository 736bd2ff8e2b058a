/*
 * Finds the first 11-digit mainland mobile number in OCR text and reports it under phoneNo through
 * the callback. Spaces and hyphens are removed before matching, so a grouped number becomes one
 * run. There is no getInstance here, so callers create an instance and set its callback
 * themselves.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号解析器
 * <p>
 * 职责：从 OCR 文本中匹配中国大陆 11 位手机号（1[3-9] 开头，前后不接数字），通过回调返回结果。
 * 结果字段：
 *  - phoneNo : 手机号
 */
public final class MobilePhoneParser {

    public static MobilePhoneParser instance;

    public ScanResultHandler resultCallback;

    /** 手机号：1 + [3-9] + 9 位数字，前后不能再接数字 */
    public static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("(?<![0-9])1[3-9][0-9]{9}(?![0-9])");

    public MobilePhoneParser() {}

    /**
     * @param text     OCR 文本
     * @param modelBmp 识别的图片
     * @param result   OCR 原始结果
     * @return true=已回调, false=未匹配
     */
    public final boolean parse(String text, Bitmap modelBmp, OCRResult result) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // 号码常按 3-4-4 分组书写
        String utf8 = DeviceHelper.stripCarriageReturns(text)
                .replace(" ", "")
                .replace("-", "");
        XtScannerLog.d(MobilePhoneParser.class, "utf8Process:" + utf8);

        // Because separators were removed, a number written next to other digits joins them, and
        // the lookarounds then reject it. For example, a run of 12 digits yields no match at all.
        Matcher phoneMatcher = PHONE_NUMBER_PATTERN.matcher(utf8);
        if (!phoneMatcher.find()) {
            return false;
        }
        String phoneNo = phoneMatcher.group();
        XtScannerLog.d(MobilePhoneParser.class, "find PHONE_NUMBER_PATTERN:" + phoneNo);

        JSONObject res = new JSONObject();
        res.put("phoneNo", phoneNo);
        if (resultCallback != null) {
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        // Returns false when no callback is set, even though a number was found.
        return false;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }
}
