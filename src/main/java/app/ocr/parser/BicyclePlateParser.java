/*
 * Finds the first bicycle plate in OCR text and reports it through the stored ScanResultHandler.
 * parse normalises the text, runs platePattern once, removes the '#' characters that the pattern
 * requires, and passes a one-field JSONObject to the callback. setCallback must run before any
 * text that matches, because parse calls the handler without a null check.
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
 * 自行车车牌解析器
 * <p>
 * 职责：从 OCR 文本中匹配自行车车牌号（可含"临"字），通过回调返回结果。
 * 车牌格式：省份简称 + 地区字母 + [临] + ### + 号码
 * 结果字段：
 *  - bicyclePlate : 车牌号（"#"已去除）
 */
public final class BicyclePlateParser {

    public static BicyclePlateParser instance;

    public ScanResultHandler resultCallback;

    /** 车牌格式：省份 + 地区 + [临] + ### + 号码 */
    public static final Pattern platePattern = Pattern.compile(
            "[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂琼川贵云渝藏陕甘青宁新]{1}"
            + "[ABCDEFGHJKLMNOPQRSTUVWXY]{1}"
            + "[临]?[#]{3}"
            + "[0-9ABCDEFGHJKLMNOPQRSTUVWXYZ]{5,7}"
    );

    public BicyclePlateParser() {}

    /**
     * @param text     OCR 文本
     * @param modelBmp 识别的图片
     * @param result   OCR 原始结果
     * @return true=已处理, false=文本为空
     */
    public final boolean parse(String text, Bitmap modelBmp, OCRResult result) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Carriage returns, spaces, middle dots, asterisks and periods are dropped so that
        // separators OCR puts inside a plate do not break the match; for example, "京A###·123.45"
        // becomes "京A###12345" before matching.
        String utf8 = DeviceHelper.stripCarriageReturns(text)
                .replace(" ", "")
                .replace("·", "")
                .replace("*", "")
                .replace(".", "");
        XtScannerLog.d(BicyclePlateParser.class, "utf8Process:" + utf8);

        Matcher platePatternMatcher = platePattern.matcher(utf8);

        String bicyclePlate = null;
        // Only the first match is used, so any later plate-like text in the same input is ignored.
        if (platePatternMatcher.find()) {
            bicyclePlate = platePatternMatcher.group();
            XtScannerLog.d(BicyclePlateParser.class, "find vin of PHONE_NUMBER_PATTERN:" + bicyclePlate);
        }

        JSONObject res = new JSONObject();
        if (!TextUtils.isEmpty(bicyclePlate)) {
            // The three '#' the pattern demands are part of the match, so "京A临###12345" is
            // reported as "京A临12345"; an empty match cannot occur because the number part needs at
            // least five characters.
            res.put("bicyclePlate", bicyclePlate.replaceAll("#", ""));
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        return false;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }
}
