/*
 * Pulls business-licence fields out of OCR text in which '###' separates rows, and calls the
 * handler only after a full set of fields has been read. parse first looks for a registration
 * number or credit code, which opens a gate. It then requires each later field in a fixed order
 * and returns false as soon as one is missing, unless setSkips listed that field. Counters and the
 * skip set are static, so they are shared by every instance across passes: call setSkips and
 * clearToStart before a new scan, then feed frames to parse until it returns true.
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
 * 营业执照解析器
 * <p>
 * 职责：从 OCR 文本中提取营业执照的多字段信息，包含注册号、统一社会信用代码、名称、
 * 类型、资本、日期、法人、地址等，以多阶段防护机制防止误识别。
 * 结果字段：
 *  - registerNo          : 注册号（15 位，来自"注册号"标签）
 *  - socialCreditCode    : 统一社会信用代码（18 位）
 *  - businessLicenseNumber: 营业执照编号（来自"编号"标签）
 *  - businessName        : 企业名称
 *  - businessType        : 企业类型
 *  - registerMoney       : 注册资本
 *  - validDate           : 有效日期
 *  - createDate          : 成立日期
 *  - legalPeople         : 法定代表人
 *  - businessAddress     : 住所/经营场所
 *  - businessArea        : 经营范围
 */
public final class BusinessLicenseParser {

    public static BusinessLicenseParser instance;

    public ScanResultHandler resultCallback;

    public static final Pattern registerIdPattern        = Pattern.compile("[0-9]{18,20}");        // 18-20 位数字
    public static final Pattern dateOnlyPattern           = Pattern.compile("[0-9]{4}年[0-9]{2}月[0-9]{2}日");  // 日期
    public static final Pattern validDateRangePattern     = Pattern.compile("[0-9]{4}年[0-9]{2}月[0-9]{2}日至[0-9]{4}年[0-9]{2}月[0-9]{2}日");  // 日期范围
    public static final Pattern dateRangeStartPattern     = Pattern.compile("[0-9]{4}年[0-9]{2}月[0-9]{2}日至");  // 日期范围起始
    public static final Pattern creditCodePattern         = Pattern.compile("[0-9]{8}[0-9A-Z]{10}");  // 统一社会信用代码（18位）
    public static final Pattern registerNoPattern         = Pattern.compile("注册号[#:：]*[0-9]{15}");  // 注册号（15位标签）
    /**
     * The loose form needs at least one '#' or colon before the code and a closing '###'. For
     * example, "：12345678ABCDEFGHIJ###" yields "12345678ABCDEFGHIJ" after the separators are
     * removed.
     */
    public static final Pattern creditCodeLoosePattern    = Pattern.compile("[#:：]+[0-9]{8}[0-9A-Z]{10}###");  // 统一社会信用代码（宽松模式，带分隔符）
    public static final Pattern creditCodeLabelPattern    = Pattern.compile("代码[#:：]*[0-9]{8}[0-9A-Z]{10}");  // 统一社会信用代码（代码标签）
    public static final Pattern numberLabelPattern        = Pattern.compile("编号[#:：]*[0-9]{18,20}");     // 营业执照编号
    /**
     * Each labelled pattern ends in '###', so a value is taken only when its row is closed by the
     * separator. The [^#] class keeps the value inside a single row, and {3,50} rejects fragments
     * that are too short or too long.
     */
    public static final Pattern nameLabelPattern          = Pattern.compile("名[#:：]*称[#:：]*[^#]{3,50}###");  // 企业名称
    public static final Pattern registerMoneyPattern      = Pattern.compile("资本[#:：]*[^#]{3,50}###");   // 注册资本
    public static final Pattern businessTypePattern       = Pattern.compile("类[#:：]*型[#:：]*[^#]{3,50}###");  // 企业类型
    public static final Pattern validDatePattern          = Pattern.compile("[0-9]{4}年[0-9]{2}月[0-9]{2}日至[^#]{1,50}###");  // 有效日期
    public static final Pattern createDatePattern         = Pattern.compile("[0-9]{4}年[0-9]{2}月[0-9]{2}日");  // 成立日期
    public static final Pattern legalRepPattern           = Pattern.compile("代表人[#:：]*[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{1,50}###");  // 法定代表人
    public static final Pattern operatorPattern           = Pattern.compile("经营者[#:：]*[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{1,50}###");  // 经营者
    public static final Pattern addressPattern            = Pattern.compile("住[#:：]*所[#:：]*[^#]{3,50}###"); // 住所
    public static final Pattern premisesPattern           = Pattern.compile("场[#:：]*所[#:：]*[^#]{3,50}###");  // 场所

    // 字段出现缓存（volatile 确保多线程可见性）
    public static volatile int parseCount = 0;
    /**
     * Set once a validity range has been read in any pass. Only clearToStart resets it, and while
     * it is true a later pass that lacks the date keeps failing instead of being accepted.
     */
    public static volatile boolean validDateFound = false;
    /**
     * Holds the field names passed to setSkips. A missing field whose result key is in this set no
     * longer stops parse, and "socialCreditCode" or "registerNo" here also opens the gate by
     * itself.
     */
    public static final HashSet<String> foundLabels = new HashSet<>();

    public BusinessLicenseParser() {}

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
        // Only carriage returns and spaces are removed; '#', ':' and '：' stay because every
        // labelled pattern uses them to find labels and row ends.
        text = DeviceHelper.stripCarriageReturns(text);
        String utf8 = text.replace(" ", "");
        XtScannerLog.d(BusinessLicenseParser.class, "utf8Process:" + utf8);

        JSONObject res = new JSONObject();

        String rgNo = null;
        Matcher registerNoPatternMatcher = registerNoPattern.matcher(utf8);
        if (registerNoPatternMatcher.find()) {
            // The label is removed first and then the separators, so "注册号：123456789012345" gives
            // "123456789012345".
            rgNo = registerNoPatternMatcher.group().replace("注册号", "");
            rgNo = rgNo.replace("#", "").replace(":", "").replace("：", "");
            XtScannerLog.d(BusinessLicenseParser.class, "rgNo:" + rgNo);
            res.put("registerNo", rgNo);
        }

        String ucc = null;
        Matcher creditCodePatternMatcher = creditCodeLoosePattern.matcher(utf8);
        if (creditCodePatternMatcher.find()) {
            ucc = creditCodePatternMatcher.group().replace("#", "").replace(":", "").replace("：", "");
            XtScannerLog.d(BusinessLicenseParser.class, "ucc:" + ucc);
            res.put("socialCreditCode", ucc);
        } else {
            // The "代码" label form is tried only when the loose separator form found nothing, so at
            // most one credit code is stored.
            creditCodePatternMatcher = creditCodeLabelPattern.matcher(utf8);
            if (creditCodePatternMatcher.find()) {
                ucc = creditCodePatternMatcher.group().replace("代码", "");
                ucc = ucc.replace("#", "").replace(":", "").replace("：", "");
                XtScannerLog.d(BusinessLicenseParser.class, "ucc:" + ucc);
                res.put("socialCreditCode", ucc);
            }
        }

        String bln = null;
        Matcher numberLabelPatternMatcher = numberLabelPattern.matcher(utf8);
        if (numberLabelPatternMatcher.find()) {
            bln = numberLabelPatternMatcher.group().replace("编号", "");
            bln = bln.replace("#", "").replace(":", "").replace("：", "");
            XtScannerLog.d(BusinessLicenseParser.class, "bln:" + bln);
            res.put("businessLicenseNumber", bln);
        }

        // Fields are read only when a registration number or credit code was found in this text,
        // or when either one is in the skip set. Otherwise the method falls through and returns
        // false without touching parseCount.
        if (!(TextUtils.isEmpty(rgNo) && TextUtils.isEmpty(ucc))
                || foundLabels.contains("socialCreditCode") || foundLabels.contains("registerNo")) {

            // Counts the passes that got through the gate; the validity-date check compares it
            // with 5 and the business-scope check compares it with 10.
            parseCount++;

            String name = null;
            Matcher nameLabelPatternMatcher = nameLabelPattern.matcher(utf8);
            if (nameLabelPatternMatcher.find()) {
                // Separators are removed before the label so that a split label still clears. For
                // example, "名：称：甲乙公司###" becomes "名称甲乙公司" and then "甲乙公司".
                name = nameLabelPatternMatcher.group().replace("#", "");
                name = name.replace(":", "").replace("：", "").replace("名称", "");
                XtScannerLog.d(BusinessLicenseParser.class, "name:" + name);
                res.put("businessName", name);
            } else if (foundLabels.contains("businessName")) {
            } else {
                return false;
            }

            String businessType = null;
            Matcher businessTypePatternMatcher = businessTypePattern.matcher(utf8);
            if (businessTypePatternMatcher.find()) {
                businessType = businessTypePatternMatcher.group().replace("#", "");
                businessType = businessType.replace(":", "").replace("：", "").replace("类型", "");
                XtScannerLog.d(BusinessLicenseParser.class, "businessType:" + businessType);
                res.put("businessType", businessType);
            } else if (!foundLabels.contains("businessType")) {
                return false;
            }

            String registerMoney = null;
            Matcher registerMoneyPatternMatcher = registerMoneyPattern.matcher(utf8);
            if (registerMoneyPatternMatcher.find()) {
                registerMoney = registerMoneyPatternMatcher.group().replace("资本", "");
                registerMoney = registerMoney.replace("#", "").replace(":", "").replace("：", "");
                XtScannerLog.d(BusinessLicenseParser.class, "registerMoney:" + registerMoney);
                res.put("registerMoney", registerMoney);
            } else if (!foundLabels.contains("registerMoney")) {
                // A type containing "个体" does not need a registered capital, so the check moves on
                // even without a skip entry.
                if (businessType != null && businessType.contains("个体")) {
                    XtScannerLog.d(BusinessLicenseParser.class, "property not need for:" + businessType);
                } else {
                    return false;
                }
            }

            String validDate = null;
            Matcher validDatePatternMatcher = validDatePattern.matcher(utf8);
            if (validDatePatternMatcher.find()) {
                validDateFound = true;
                validDate = validDatePatternMatcher.group().replace("#", "");
                XtScannerLog.d(BusinessLicenseParser.class, "validDate:" + validDate);
                res.put("validDate", validDate);
            } else if (!foundLabels.contains("validDate")) {
                if (businessType != null && businessType.contains("个体")) {
                    XtScannerLog.d(BusinessLicenseParser.class, "validDate not need for:" + businessType);
                } else {
                    // Without a date, the pass fails if one was seen in an earlier pass or fewer
                    // than five passes have passed the gate. From the fifth pass on, if no range
                    // was ever seen, the date is treated as absent and parsing continues.
                    if (validDateFound || parseCount < 5) {
                        return false;
                    }
                    XtScannerLog.d(BusinessLicenseParser.class, "validDate maybe not exist!");
                }
            }

            // 去掉有效期文本后再找成立日期，避免取到有效期的起始日期
            String createDateText = utf8;
            if (!TextUtils.isEmpty(validDate)) {
                // The validity text is replaced by "#", so for "2020年01月01日至长期" its start date
                // cannot be taken as the founding date.
                createDateText = utf8.replace(validDate, "#");
            }

            String createDate = null;
            Matcher createDatePatternMatcher = createDatePattern.matcher(createDateText);
            if (createDatePatternMatcher.find()) {
                createDate = createDatePatternMatcher.group();
                XtScannerLog.d(BusinessLicenseParser.class, "createDate:" + createDate);
                res.put("createDate", createDate);
            } else if (!foundLabels.contains("createDate")) {
                return false;
            }

            String legalPeople = null;
            Matcher legalRepPatternMatcher = legalRepPattern.matcher(utf8);
            // The legal representative label is tried first and the operator label is used as a
            // fallback. Both allow only CJK characters, Latin letters and digits before '###', so
            // a value with punctuation does not match.
            if (legalRepPatternMatcher.find()) {
                legalPeople = legalRepPatternMatcher.group().replace("代表人", "");
                legalPeople = legalPeople.replace("#", "").replace(":", "").replace("：", "");
                XtScannerLog.d(BusinessLicenseParser.class, "legalPeople:" + legalPeople);
                res.put("legalPeople", legalPeople);
            } else {
                Matcher operatorPatternMatcher = operatorPattern.matcher(utf8);
                if (operatorPatternMatcher.find()) {
                    legalPeople = operatorPatternMatcher.group().replace("经营者", "");
                    legalPeople = legalPeople.replace("#", "").replace(":", "").replace("：", "");
                    XtScannerLog.d(BusinessLicenseParser.class, "legalPeople:" + legalPeople);
                    res.put("legalPeople", legalPeople);
                } else if (!foundLabels.contains("legalPeople")) {
                    return false;
                }
            }

            String address = null;
            Matcher addressPatternMatcher = addressPattern.matcher(utf8);
            if (addressPatternMatcher.find()) {
                address = addressPatternMatcher.group().replace("#", "");
                address = address.replace(":", "").replace("：", "").replace("住所", "");
                XtScannerLog.d(BusinessLicenseParser.class, "businessAddress:" + address);
                res.put("businessAddress", address);
            } else {
                // The premises label is the fallback when no address label matched. The raw match
                // is logged before and after its separators and label are removed.
                Matcher premisesPatternMatcher = premisesPattern.matcher(utf8);
                if (premisesPatternMatcher.find()) {
                    address = premisesPatternMatcher.group();
                    XtScannerLog.d(BusinessLicenseParser.class, "businessAddress:" + address);
                    address = address.replace("#", "").replace(":", "").replace("：", "").replace("场所", "");
                    XtScannerLog.d(BusinessLicenseParser.class, "businessAddress:" + address);
                    res.put("businessAddress", address);
                } else if (!foundLabels.contains("businessAddress")) {
                    return false;
                }
            }

            // Every '#' is removed here, so row breaks vanish and the business scope can be cut
            // out as one continuous span.
            String newRes = utf8.replace("#", "").trim();
            int startIndex = 0;
            int endIndex = 0;
            XtScannerLog.d(BusinessLicenseParser.class, "newRes:" + newRes);
            XtScannerLog.d(BusinessLicenseParser.class, "contains:" + newRes.contains("经营范围"));
            startIndex = newRes.indexOf("经营范围");
            // An index of 0 or -1 counts as no scope label. When the field is not skipped, both
            // branches return false, and parseCount only decides whether the log line is written.
            if (startIndex <= 0) {
                if (!foundLabels.contains("businessArea")) {
                    if (parseCount < 10) {
                        return false;
                    }
                    XtScannerLog.d(BusinessLicenseParser.class, "businessArea maybe not exist!");
                    return false;
                }
            } else {
                // The end is the first later landmark that follows the label: the founding date,
                // then "登记机关", "记机关", "机关", and finally the end of the text. For "经营范围销售登记机关", the
                // span stops just before "登记机关".
                endIndex = createDate == null ? -1 : newRes.indexOf(createDate);
                if (endIndex < startIndex) {
                    endIndex = newRes.indexOf("登记机关");
                }
                if (endIndex < startIndex) {
                    endIndex = newRes.indexOf("记机关");
                }
                if (endIndex < startIndex) {
                    endIndex = newRes.indexOf("机关");
                }
                if (endIndex < startIndex) {
                    endIndex = newRes.length();
                }
                // The span starts at the label, so the stored scope keeps the "经营范围" prefix.
                String businessArea = newRes.substring(startIndex, endIndex);
                res.put("businessArea", businessArea);
            }

            // Reached only when every required field was found or skipped; the handler must
            // already be set, because it is called without a null check.
            resultCallback.onScanResult(modelBmp, res, result);
            return true;
        }
        return false;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }

    /**
     * @param skips 可缺省的字段名（"###" 分隔），缺失时不阻止回调
     */
    public final void setSkips(String skips) {
        // Clearing first means each call replaces the earlier skip set rather than adding to it,
        // and an empty argument leaves nothing skipped.
        foundLabels.clear();
        if (TextUtils.isEmpty(skips)) {
            return;
        }
        // Each '###'-separated name is trimmed and stored, so "businessArea### validDate" skips
        // two fields and empty segments are dropped.
        for (String field : skips.split("###")) {
            if (!TextUtils.isEmpty(field)) {
                foundLabels.add(field.trim());
            }
        }
    }

    /**
     * 重置解析计数与状态，以便重新开始
     */
    public final void clearToStart() {
        // Only the counters are reset; the skip set remains until setSkips runs again.
        parseCount = 0;
        validDateFound = false;
    }

    /**
     * 获取单例实例
     */
    public static BusinessLicenseParser getInstance() {
        // Creates the instance on the first call and returns the same object after that.
        if (instance == null) {
            instance = new BusinessLicenseParser();
        }
        return instance;
    }
}
