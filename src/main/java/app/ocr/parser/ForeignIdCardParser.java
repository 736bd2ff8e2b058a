/*
 * Turns OCR text from identity cards into JSON and hands it to a callback. parseForeignIdCard
 * handles a foreign-resident card, while parseIdCardFront and parseIdCardBack handle the two sides
 * of a resident card. Each method normalizes the text with DeviceHelper.stripCarriageReturns, then
 * extracts required fields in a fixed order and returns false at the first one that is missing.
 * The foreign-card parser removes each found value before the next search. The front parser
 * locates the address and name by line position in the "###"-separated ocrResult.mResult. Every
 * parse returns true only when a callback is set and has been called.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForeignIdCardParser {

    /**
     * Matches 18 digits, or 17 digits followed by X or x.
     */
    public static final Pattern idNumberPattern = Pattern.compile("\\d{18}|\\d{17}[Xx]");
    public static final Pattern nationPattern = Pattern.compile("民族(汉|蒙|回|藏|维吾尔|苗|彝|壮|布依|朝鲜|满|侗|瑶|白|土家|哈尼|哈萨克|傣|黎|傈僳|佤|畲|高山|拉祜|水|东乡|纳西|景颇|柯尔克孜|土|达斡尔|仫佬|羌|布朗|撒拉|毛南|仡佬|锡伯|阿昌|普米|塔吉克|怒|乌孜别克|俄罗斯|鄂温克|德昂|保安|裕固|京|塔塔尔|独龙|鄂伦春|赫哲|门巴|珞巴|基诺)");
    public static final Pattern birthDatePattern = Pattern.compile("[0-9]{4}[年][0-9]{1,2}[月][0-9]{1,2}[日]");
    /**
     * Matches an 18-digit number starting with 9.
     */
    public static final Pattern foreignIdPattern = Pattern.compile("[9]\\d{17}");
    /**
     * Matches three letters followed by 12 digits.
     */
    public static final Pattern alienNumberPattern = Pattern.compile("[a-zA-Z]{3}\\d{12}");
    public static final Pattern dateDotPattern = Pattern.compile("[0-9]{4}[.,·][0-9]{2}[.,·][0-9]{2}");
    /**
     * Matches two dot-style dates joined by "-", for example "2020.01.15-2030.01.14". Each
     * separator may be ".", "," or "·".
     */
    public static final Pattern validityPeriodPattern = Pattern.compile("[0-9]{4}[.,·][0-9]{2}[.,·][0-9]{2}[-][0-9]{4}[.,·][0-9]{2}[.,·][0-9]{2}");
    private static final Pattern namePattern = Pattern.compile("姓名[\\u4e00-\\u9fa5a-zA-Z0-9]{2,5}[性别女男]{1,2}");
    private static final Pattern nameSexPattern = Pattern.compile("姓名");

    public static ForeignIdCardParser instance;
    public ScanResultHandler callback;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ForeignIdCardParser getInstance() {
        if (instance == null) {
            instance = new ForeignIdCardParser();
        }
        return instance;
    }

    public final boolean parseForeignIdCard(final String utf8Process, final Bitmap bmp, final OCRResult ocrResult) {
        if (TextUtils.isEmpty(utf8Process)) {
            return false;
        }
        String newStr = DeviceHelper.stripCarriageReturns(utf8Process);
        if (TextUtils.isEmpty(newStr)) {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, newStr);
        Matcher matcher = foreignIdPattern.matcher(newStr);
        String idNo;
        // The 9-prefixed number is tried first. The letter-and-digit form is used only if it is
        // absent.
        if (matcher.find()) {
            idNo = matcher.group();
        } else {
            Matcher matcher1 = alienNumberPattern.matcher(newStr);
            if (matcher1.find()) {
                idNo = matcher1.group();
            } else {
                return false;
            }
        }
        XtScannerLog.d(ForeignIdCardParser.class, idNo);

        // replaceAll treats idNo as a regex, but both ID patterns yield only letters and digits,
        // so the match is literal.
        newStr = newStr.replaceAll(idNo, "");
        String sex;
        // Bilingual sex labels are checked with female first. If neither appears, the parse fails.
        if (newStr.contains("女/F")) {
            sex = "女/F";
        } else if (newStr.contains("男/M")) {
            sex = "男/M";
        } else {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, sex);

        newStr = newStr.replaceAll(sex, "");

        // The validity period holds two dot dates, so it is removed before dateDotPattern runs.
        // That way the next dot date found is the birthday.
        Matcher matcher1 = validityPeriodPattern.matcher(newStr);
        String validDate;
        if (matcher1.find()) {
            validDate = matcher1.group();
        } else {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, validDate);

        newStr = newStr.replaceAll(validDate, "");

        Matcher matcher2 = dateDotPattern.matcher(newStr);
        String birthday;
        if (matcher2.find()) {
            birthday = matcher2.group();
        } else {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, birthday);

        newStr = newStr.replaceAll(birthday, "");

        String newUtf8Process = "";
        String name;

        // The name is expected between the "/Name" and "/Sex" labels
        int idx1 = newStr.indexOf("/Name");
        int idx2 = newStr.indexOf("/Sex");

        // The name is taken after "/Name", which is 5 characters, up to two characters before
        // "/Sex". For "姓名/NameJOHN性别/Sex": idx1=2 and idx2=13, so substring(7, 11) gives "JOHN".
        if (idx1 >= 0 && idx2 - 2 >= 0 && idx2 - 2 > idx1 + 5)
            newUtf8Process = newStr.substring(idx1 + 5, idx2 - 2);

        XtScannerLog.d(ForeignIdCardParser.class, newUtf8Process);

        if (TextUtils.isEmpty(newUtf8Process)) {
            // Fallback: takes everything before the two characters that precede "/Sex". This
            // requires those characters to start after index 0.
            idx2 = newStr.indexOf("/Sex");
            if (idx2 - 2 >= 0 && idx2 - 2 > 0)
                newUtf8Process = newStr.substring(0, idx2 - 2);

            XtScannerLog.d(ForeignIdCardParser.class, newUtf8Process);

            if (TextUtils.isEmpty(newUtf8Process))
                return false;
        }

        name = newUtf8Process;

        JSONObject jo = new JSONObject();
        try {
            jo.put("idNo", idNo);
            jo.put("name", name);
            jo.put("sex", sex);
            jo.put("birthday", birthday);
            // Fixed placeholder strings are used because this card type yields no address or
            // nation.
            jo.put("address", "Foreigners have no address");
            jo.put("validDate", validDate);
            jo.put("nation", "Foreigners have no nation");
            if (callback != null) {
                callback.onScanResult(bmp, jo, ocrResult);
                return true;
            }
        } catch (JSONException e) {
            XtScannerLog.printException(ForeignIdCardParser.class, e);
        }
        return false;
    }

    /**
     * Uses utf8Process for the ID number, sex, birth date and nation. Uses ocrResult.mResult,
     * split into lines, for the address and name, so ocrResult must not be null.
     */
    public final synchronized boolean parseIdCardFront(String utf8Process, final Bitmap bmp, final OCRResult ocrResult) {
        if (TextUtils.isEmpty(utf8Process)) {
            return false;
        }

        String newStr = DeviceHelper.stripCarriageReturns(utf8Process);
        String newResult = DeviceHelper.stripCarriageReturns(ocrResult.mResult);
        if (TextUtils.isEmpty(newStr)) {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3:" + newStr);
        XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 2:" + newResult);

        Matcher matcher = idNumberPattern.matcher(newStr);
        String no;
        if (matcher.find()) {
            no = matcher.group();
            XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 no:" + no);
        } else {
            return false;
        }

        String sex;
        // A value directly after the 别 label character wins. Otherwise the parse accepts 女 or 男
        // only when just one of them appears anywhere. If both appear or neither does, it fails.
        if (newStr.contains("别女")) {
            sex = "女";
        } else if (newStr.contains("别男")) {
            sex = "男";
        } else if (newStr.contains("女") && !newStr.contains("男")) {
            sex = "女";
        } else if (newStr.contains("男") && !newStr.contains("女")) {
            sex = "男";
        } else {
            return false;
        }
        XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 sex:" + sex);

        String bDate;
        Matcher matcher1 = birthDatePattern.matcher(newStr);
        if (matcher1.find()) {
            bDate = matcher1.group();
            XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 bDate:" + bDate);
        } else {
            return false;
        }

        String nation;
        Matcher matcher2 = nationPattern.matcher(newStr);
        if (matcher2.find()) {
            nation = matcher2.group();
            nation = nation.replaceAll("民族", "");
            XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 nation:" + nation);
        } else {
            return false;
        }

        String name = "";
        int firstLine = 0, lastLine = 0, lineIdx = 0;
        // After this loop, firstLine is the last line with at least two of 市/区/县/镇, and lastLine
        // is the last line containing the ID-number label. Later matches overwrite earlier ones.
        String[] parts = newResult.split("###");
        for (String line : parts) {
            // A line naming at least two administrative units starts the address
            int addressFlag = 0;
            if (line.contains("市")) addressFlag++;
            if (line.contains("区")) addressFlag++;
            if (line.contains("县")) addressFlag++;
            if (line.contains("镇")) addressFlag++;

            if (addressFlag >= 2) {
                XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 first:" + line);
                firstLine = lineIdx;
            }

            if (line.contains("公民身份号码")) {
                XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 end:" + line);
                lastLine = lineIdx;
            }

            lineIdx++;
        }

        String addressStr = "";
        if (firstLine > 0 && lastLine > 0 && firstLine < lastLine) {
            for (int i = firstLine; i < lastLine; i++) {
                addressStr += parts[i];
            }
            addressStr = addressStr.replace(no, "");
            XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 address:" + addressStr);

            firstLine = 0;
            // firstLine is reused as a line counter. foundLine ends as the last line containing
            // 姓名, or -1 if there is none.
            int foundLine = -1;
            for (String line : parts) {
                if (line.contains("姓名")) {
                    foundLine = firstLine;
                    XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 find name item:" + line);
                }
                firstLine++;
            }

            int nameIdx = foundLine + 1;
            if (nameIdx > 0) {
                String nameStr = parts[foundLine];
                // If the label line carries more than the label, the name is the rest of that
                // line. Otherwise the name is taken from the following line.
                if (nameStr.length() > 2 && nameStr.startsWith("姓名")) {
                    nameStr = nameStr.replaceAll("姓名", "");
                    name = nameStr;
                } else {
                    name = parts[nameIdx];
                }
            } else {
                // Fallback for OCR output where the labels merged into 姓性. The name is the next
                // line, or the one after it if the next line still holds the label characters 名 or
                // 别.
                firstLine = 0;
                foundLine = -1;
                for (String line : parts) {
                    if (line.contains("姓性")) {
                        foundLine = firstLine;
                        XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 find name item2:" + line);
                    }
                    firstLine++;
                }
                nameIdx = foundLine + 1;
                if (nameIdx <= 0)
                    return false;

                name = parts[nameIdx];
                if (name.contains("名") || name.contains("别")) {
                    name = parts[foundLine + 2];
                }
            }
        } else {
            return false;
        }

        // Only names of 2 or 3 characters are accepted.
        if (TextUtils.isEmpty(name) || name.length() <= 1 || name.length() >= 4) {
            return false;
        }

        XtScannerLog.d(ForeignIdCardParser.class, "processFrontText3 name:" + name);

        JSONObject jo = new JSONObject();
        try {
            jo.put("idNo", no);
            jo.put("name", name);
            jo.put("sex", sex);
            jo.put("birthday", bDate);
            jo.put("address", addressStr);
            jo.put("nation", nation);
            if (callback != null) {
                callback.onScanResult(bmp, jo, ocrResult);
                return true;
            }
        } catch (JSONException e) {
            XtScannerLog.printException(ForeignIdCardParser.class, e);
        }
        return false;
    }

    public final boolean parseIdCardBack(String utf8Process, final Bitmap bmp, final OCRResult ocrResult) {
        if (TextUtils.isEmpty(utf8Process)) {
            return false;
        }
        utf8Process = DeviceHelper.stripCarriageReturns(utf8Process);
        XtScannerLog.d(ForeignIdCardParser.class, "utf8Process:" + utf8Process);
        if (!TextUtils.isEmpty(utf8Process)) {
            // Requires the header text, plus the 有效期限 label placed after 签发机关. The substrings
            // below also assume a "##end##" marker after the period.
            if (utf8Process.contains("中华人民共和国居民身份证签发机关")) {
                if (utf8Process.contains("有效期限")) {
                    if (utf8Process.indexOf("签发机关") > utf8Process.indexOf("有效期限")) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        int startIdx;
        startIdx = utf8Process.indexOf("签发机关");
        // The +4 skips the four-character 签发机关 label. The issuing organ is the text between it and
        // 有效期限.
        String organ = utf8Process.substring(startIdx + 4, utf8Process.indexOf("有效期限"));
        if (TextUtils.isEmpty(organ)) {
            return false;
        }

        startIdx = utf8Process.indexOf("有效期限");
        String validPeriod = utf8Process.substring(startIdx + 4, utf8Process.indexOf("##end##"));
        // A period such as "2015.03.12-2035.03.12" is 10+1+10 = 21 characters, so any other length
        // is rejected.
        if (TextUtils.isEmpty(validPeriod) || validPeriod.length() != 21) {
            return false;
        }

        JSONObject jo = new JSONObject();
        jo.put("issueOrg", organ);
        jo.put("validPeriod", validPeriod);
        if (callback != null) callback.onScanResult(bmp, jo, ocrResult);

        return callback != null;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.callback = callback;
    }
}
