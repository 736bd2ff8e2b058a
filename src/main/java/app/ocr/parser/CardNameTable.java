/*
 * Pulls labelled fields out of card text whose lines end in "###". parse walks nameTable in order
 * and gets the text after each label from findValue. It narrows that text with the valuePatterns
 * entry at the same index. Separately, it takes the first 18-character ID number anywhere in the
 * text. The result is reported through the callback only when both name and cardNo were found;
 * other fields are added when present.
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
 * 保安员证解析器
 * <p>
 * 职责：按卡面字段名表逐行取值（字段名与值同行，或值在下一行），姓名与编号齐全时通过回调返回结果。
 * 结果字段：
 *  - name      : 姓名
 *  - sex       : 性别（可选）
 *  - idNo      : 公民身份号码（可选）
 *  - cardNo    : 保安员证编号
 *  - issueOrg  : 发证机关（可选）
 *  - issueDate : 发证日期（可选）
 */
public final class CardNameTable {

    public static CardNameTable instance;

    public ScanResultHandler resultCallback;

    /** 卡面字段名 -> 结果字段 */
    public static final String[][] nameTable = {
            {"姓名", "name"},
            {"性别", "sex"},
            {"编号", "cardNo"},
            {"发证机关", "issueOrg"},
            {"发证日期", "issueDate"},
    };

    /** 各字段值的格式（与 nameTable 一一对应，null 为不限） */
    public static final Pattern[] valuePatterns = {
            Pattern.compile("[\\u4e00-\\u9fa5]{2,5}"),
            Pattern.compile("[男女]"),
            Pattern.compile("[\\u4e00-\\u9fa5]?[0-9A-Z]{6,20}"),
            null,
            Pattern.compile("[0-9]{4}[年.\\-/][0-9]{1,2}[月.\\-/][0-9]{1,2}日?"),
    };

    public static final Pattern idNumberPattern = Pattern.compile("\\d{17}[0-9Xx]");

    public CardNameTable() {}

    public static CardNameTable getInstance() {
        if (instance == null) {
            instance = new CardNameTable();
        }
        return instance;
    }

    /**
     * @param text     OCR 文本（每行以 "###" 结尾）
     * @param modelBmp 识别的图片
     * @param result   OCR 原始结果
     * @return true=已回调, false=未匹配
     */
    public final boolean parse(String text, Bitmap modelBmp, OCRResult result) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        String utf8 = DeviceHelper.stripCarriageReturns(text).replace(" ", "");
        XtScannerLog.d(CardNameTable.class, "utf8Process:" + utf8);
        String[] lines = utf8.split("###");

        JSONObject res = new JSONObject();
        // Because both arrays share the index i, nameTable and valuePatterns must keep the same
        // length and order.
        for (int i = 0; i < nameTable.length; i++) {
            String value = findValue(lines, nameTable[i][0]);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // A value that does not contain its pattern is dropped; otherwise only the first match
            // is kept. For example, 2020年5月1日签发 under 发证日期 becomes 2020年5月1日.
            if (valuePatterns[i] != null) {
                Matcher matcher = valuePatterns[i].matcher(value);
                if (!matcher.find()) {
                    continue;
                }
                value = matcher.group();
            }
            XtScannerLog.d(CardNameTable.class, nameTable[i][1] + ":" + value);
            res.put(nameTable[i][1], value);
        }

        // Found anywhere in the text, with or without a label: the first run of 17 digits followed
        // by a digit or X.
        Matcher idMatcher = idNumberPattern.matcher(utf8);
        if (idMatcher.find()) {
            res.put("idNo", idMatcher.group());
        }

        // Returns false without calling back, even when other fields were found.
        if (!res.containsKey("name") || !res.containsKey("cardNo")) {
            return false;
        }
        if (resultCallback != null) {
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        return false;
    }

    /** 字段名后的值；同行为空时取下一行 */
    private static String findValue(String[] lines, String label) {
        // Uses the first line that contains the label. Both ASCII and full-width colons are
        // removed, and if nothing is left the whole next line is taken. The value is then cut
        // before any label it still contains, so the line 姓名张三性别男 gives 张三 for 姓名. Returns null
        // when no line has the label.
        for (int i = 0; i < lines.length; i++) {
            int idx = lines[i].indexOf(label);
            if (idx < 0) {
                continue;
            }
            String value = lines[i].substring(idx + label.length()).replace(":", "").replace("：", "");
            if (TextUtils.isEmpty(value) && i + 1 < lines.length) {
                value = lines[i + 1];
            }
            // 同一行里的下一个字段名之后不属于本字段
            for (String[] entry : nameTable) {
                int next = value.indexOf(entry[0]);
                if (next >= 0) {
                    value = value.substring(0, next);
                }
            }
            return value;
        }
        return null;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }
}
