/*
 * Finds a bank card number in OCR text and reports it with its issuer through resultCallback.
 * recognize strips spaces and scans the runs of 16 or more digits for one that passes isLuhnValid.
 * It then looks up the number's first six digits in bins and, if that fails, takes the first bank
 * name printed in the text. getInstance shares one object, so the callback set on it stays for
 * later calls, and it must be set before recognize can report anything.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 银行卡解析器
 * <p>
 * 职责：从 OCR 文本中找出 16-19 位且通过 Luhn 校验的卡号，按卡号前 6 位（BIN）或卡面文字得到发卡行，通过回调返回结果。
 * 结果字段：
 *  - bankCardNo : 卡号（空格已去除）
 *  - bankName   : 发卡行（查不到时不返回）
 */
public final class BankCardBins {

    public static BankCardBins instance;

    public ScanResultHandler resultCallback;

    /** 卡号：16 位以上的连续数字 */
    public static final Pattern cardNoPattern = Pattern.compile("[0-9]{16,}");

    /** 各行连写（mIdResult）时卡号后可能接上下一行的数字，从头按常见长度依次截取 */
    public static final int[] cardNoLengths = {19, 16, 18, 17};

    /** 卡面上的银行名称 */
    public static final Pattern bankNamePattern = Pattern.compile("[\\u4e00-\\u9fa5]{2,10}银行");

    /** 常见借记卡/信用卡 BIN（卡号前 6 位）对应的发卡行 */
    public static final HashMap<String, String> bins = new HashMap<>();

    static {
        // Keys must be exactly six digits for the cardNo.substring(0, 6) lookup in recognize to
        // find them. A prefix that is not listed falls back to bankNamePattern.
        bins.put("622202", "中国工商银行");
        bins.put("621226", "中国工商银行");
        bins.put("622848", "中国农业银行");
        bins.put("622700", "中国建设银行");
        bins.put("621700", "中国建设银行");
        bins.put("436742", "中国建设银行");
        bins.put("456351", "中国银行");
        bins.put("622262", "交通银行");
        bins.put("622588", "招商银行");
        bins.put("622188", "中国邮政储蓄银行");
        bins.put("621799", "中国邮政储蓄银行");
    }

    public BankCardBins() {}

    public static BankCardBins getInstance() {
        if (instance == null) {
            instance = new BankCardBins();
        }
        return instance;
    }

    /**
     * @param text     OCR 文本
     * @param modelBmp 识别的图片
     * @param result   OCR 原始结果
     * @return true=已回调, false=未匹配
     */
    public final boolean recognize(String text, Bitmap modelBmp, OCRResult result) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // 卡号常按 4 位一组印制
        String utf8 = DeviceHelper.stripCarriageReturns(text).replace(" ", "");
        XtScannerLog.d(BankCardBins.class, "utf8Process:" + utf8);

        String cardNo = null;
        Matcher cardNoMatcher = cardNoPattern.matcher(utf8);
        // Stops at the first accepted number. A run of at most 19 digits is taken whole or
        // skipped. A longer run, e.g. 22 digits from joined lines, is tried as its first 19, 16,
        // 18 and 17 digits in that order, and the first prefix that passes Luhn wins.
        while (cardNo == null && cardNoMatcher.find()) {
            String digits = cardNoMatcher.group();
            if (digits.length() <= 19) {
                cardNo = isLuhnValid(digits) ? digits : null;
                continue;
            }
            for (int length : cardNoLengths) {
                if (isLuhnValid(digits.substring(0, length))) {
                    cardNo = digits.substring(0, length);
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(cardNo)) {
            return false;
        }
        XtScannerLog.d(BankCardBins.class, "find cardNo:" + cardNo);

        // Any accepted number has at least 16 digits, so the six-digit prefix always exists.
        String bankName = bins.get(cardNo.substring(0, 6));
        if (TextUtils.isEmpty(bankName)) {
            // The match is greedy and leftmost, so up to ten Chinese characters directly before 银行
            // become part of the name.
            Matcher bankNameMatcher = bankNamePattern.matcher(utf8);
            if (bankNameMatcher.find()) {
                bankName = bankNameMatcher.group();
            }
        }

        JSONObject res = new JSONObject();
        res.put("bankCardNo", cardNo);
        if (!TextUtils.isEmpty(bankName)) {
            res.put("bankName", bankName);
        }
        // Without a callback the number is discarded and false is returned, the same as for no
        // match.
        if (resultCallback != null) {
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        return false;
    }

    /** Luhn：自右向左，偶数位乘 2（大于 9 减 9），总和须为 10 的倍数 */
    public static boolean isLuhnValid(String cardNo) {
        // i counts from the rightmost digit, so the second, fourth and later digits from the right
        // are doubled. For "18", 8 + 1×2 = 10 passes, while "17" gives 9 and fails. Only ASCII
        // digits are expected, which the regex in recognize supplies.
        int sum = 0;
        for (int i = 0; i < cardNo.length(); i++) {
            int digit = cardNo.charAt(cardNo.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }
}
