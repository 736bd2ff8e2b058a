/*
 * Extracts a 17-character vehicle identification number from OCR text and reports it under vin
 * through the callback. parse upper-cases the text, drops spaces, hyphens and middle dots, and
 * takes the first 17-character window whose ninth character passes isCheckDigitValid. With
 * multi-verify on and skipValidation false, a VIN is held back until it repeats or the cache is
 * full. That cache, seenVins, and the flag multiVerifyEnabled are static and shared by every
 * instance.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 车架号（VIN）解析器（可选多次交叉验证）
 * <p>
 * 职责：从 OCR 文本中找出 17 位 VIN（不含 I、O、Q），第 9 位校验位须与其余各位的加权和相符（GB 16735）。
 * 结果字段：
 *  - vin : 车架号
 */
public final class VinParser {

    public static VinParser instance;

    public ScanResultHandler resultCallback;

    /** 17 位 VIN 候选（前瞻匹配，允许相互重叠） */
    public static final Pattern vinPattern = Pattern.compile("(?=([A-HJ-NPR-Z0-9]{17}))");

    /** 各位加权系数，第 9 位为校验位 */
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    /** A-Z 对应值（I、O、Q 不用） */
    private static final int[] LETTER_VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 0, 7, 0, 9, 2, 3, 4, 5, 6, 7, 8, 9};

    /** 交叉验证缓存 */
    public static final HashSet<String> seenVins = new HashSet<>();

    public static volatile boolean multiVerifyEnabled = false;

    public VinParser() {}

    /**
     * @param text           OCR 文本
     * @param modelBmp       识别的图片
     * @param result         OCR 原始结果
     * @param skipValidation 为 true 时跳过交叉验证（相册识别）
     * @return true=已回调, false=未匹配或等待交叉验证
     */
    public final boolean parse(String text, Bitmap modelBmp, OCRResult result, boolean skipValidation) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        String utf8 = DeviceHelper.stripCarriageReturns(text).toUpperCase()
                .replace(" ", "")
                .replace("-", "")
                .replace("·", "");
        XtScannerLog.d(VinParser.class, "utf8Process:" + utf8);

        String vin = null;
        Matcher vinMatcher = vinPattern.matcher(utf8);
        // The pattern matches empty text and captures in group 1, so find moves one character at a
        // time and the windows overlap. For example, 18 allowed characters in a row give
        // candidates at positions 0 and 1.
        while (vinMatcher.find()) {
            if (isCheckDigitValid(vinMatcher.group(1))) {
                vin = vinMatcher.group(1);
                break;
            }
        }
        if (TextUtils.isEmpty(vin)) {
            return false;
        }
        XtScannerLog.d(VinParser.class, "find vin:" + vin);

        if (multiVerifyEnabled && !skipValidation) {
            // 相同 VIN 再次出现或缓存超过 2 个时才回调
            if (!seenVins.contains(vin) && seenVins.size() <= 2) {
                seenVins.add(vin);
                XtScannerLog.d(VinParser.class, "sMultiVerify continue");
                return false;
            }
            seenVins.clear();
        }

        JSONObject res = new JSONObject();
        res.put("vin", vin);
        if (resultCallback != null) {
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        return false;
    }

    /** 第 9 位校验位 = 加权和 mod 11（10 记为 X） */
    public static boolean isCheckDigitValid(String vin) {
        // Digits count as themselves and letters as LETTER_VALUES[c - 'A']. The weight 0 at index
        // 8 keeps the check character out of its own sum. For example, a sum of 100 gives 100 % 11
        // = 1, so the ninth character must be '1'; a remainder of 10 needs 'X'. Expects at least
        // 17 characters from vinPattern's set.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = vin.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : LETTER_VALUES[c - 'A'];
            sum += value * WEIGHTS[i];
        }
        int check = sum % 11;
        char expected = check == 10 ? 'X' : (char) ('0' + check);
        return vin.charAt(8) == expected;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }

    public final void setMultiVerify(boolean multiVerify) {
        multiVerifyEnabled = multiVerify;
    }
}
