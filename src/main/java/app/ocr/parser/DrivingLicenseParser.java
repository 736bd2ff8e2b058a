/*
 * Extracts driving-license fields from OCR text whose lines are separated by "###", fills a JSON
 * object and passes it to the stored callback. The search order is fixed: VIN, plate, address,
 * owner, engine number, model, vehicle type, register date and issue date. Each value that is
 * found is removed from the working text, so later patterns cannot match it again. A missing field
 * makes the parse return false unless it is in the static optionalFields set, which setSkips
 * fills, or neglectMissed is true. VIN and plate are always required.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DrivingLicenseParser {

    /**
     * 17 characters from uppercase letters and digits, excluding I, O and Q.
     */
    public static final Pattern vinPattern = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    private static final Pattern vinFullPattern = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    /**
     * Label, then optional "#", ASCII or full-width colon separators, then 7–17 VIN-alphabet
     * characters ending at a "###" separator. The label and separators are stripped after
     * matching.
     */
    public static final Pattern engineNumberPattern = Pattern.compile("号码[#:：]*[A-HJ-NPR-Z0-9]{7,17}###");
    /**
     * Takes 2–8 non-"#" characters after the label character, up to a "###" separator.
     */
    public static final Pattern ownerPattern = Pattern.compile("人[#:：]*[^#]{2,8}###");
    public static final Pattern bandTypePattern = Pattern.compile("型号[#:：]*[^#]{3,20}###");
    public static final Pattern vehicleTypePattern = Pattern.compile("类型[#:：]*[^#]{3,8}###");
    /**
     * Accepts O or o in digit positions, so a date such as "2015年O3月12日" still matches and is
     * stored as read. Separators may be "-" or 年/月, and 日 is optional.
     */
    public static final Pattern registerDatePattern = Pattern.compile("[Oo0-9]{4}[-年]{1}[Oo0-9]{2}[-月]{1}[Oo0-9]{2}[-日]?");

    public static DrivingLicenseParser instance;

    /**
     * A line containing at least two of these keywords is taken as the address.
     */
    public static final String[] addressKeywords = {"省", "市", "区", "县", "镇"};

    // Fields that may be missing without failing the whole parse
    public static final HashSet<String> optionalFields = new HashSet<String>();

    public ScanResultHandler callback;

    /**
     * Precondition: the callback must be set before a parse can succeed, because it is invoked
     * directly at the end. Returns true only after a result has been delivered.
     */
    public final boolean parseDrivingLicense(String utf8Process, final Bitmap bmp, final OCRResult ocrResult, boolean neglectMissed) {
        if (TextUtils.isEmpty(utf8Process))
            return false;

        int index = 0;
        utf8Process = DeviceHelper.stripCarriageReturns(utf8Process);
        // Removes spaces and middle dots so labels and values sit next to each other. The "###"
        // separators that the field patterns rely on are kept.
        utf8Process = utf8Process.replace(" ", "").replace("·", "");
        Log.d("DriveLicense", "utf8Process:" + utf8Process);

        Matcher matcher = vinPattern.matcher(utf8Process);
        String vin = null;
        JSONObject jo = new JSONObject();
        if (matcher.find()) {
            vin = matcher.group();
            jo.put("vin", vin);
            // The VIN is cut out before the plate search, so the plate parser runs only on the
            // remaining text.
            utf8Process = utf8Process.replace(vin, "");

            LicensePlateProcessor lProcess = LicensePlateProcessor.getInstance();
            String plate = lProcess.parseLicensePlate(utf8Process);
            if (TextUtils.isEmpty(plate)) {
                return false;
            }

            XtScannerLog.d(DrivingLicenseParser.class, "get 1:" + utf8Process);
            // The vin variable is reused to hold the plate. The JSON "vin" entry already holds the
            // VIN.
            vin = plate;
            jo.put("licensePlate", vin);
        } else {
            return false;
        }

        String address = null;
        // Counts distinct keywords, not repeated ones. For example, "广东省深圳市南山区" contains 省, 市 and
        // 区, which gives 3, so it becomes the address. Only the first qualifying line is used.
        String[] lines = utf8Process.split("###");
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                index = 0;
                for (String key : addressKeywords) {
                    if (line.contains(key))
                        index++;
                }
                if (index >= 2) {
                    address = line;
                    jo.put("address", address);
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(address)) {
            // An empty branch means the parse continues without this field.
            if (optionalFields.contains("address") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            utf8Process = utf8Process.replace(address, "");
        }

        XtScannerLog.d(DrivingLicenseParser.class, "get 2:" + utf8Process);
        String owner = null;
        Matcher matcher1 = ownerPattern.matcher(utf8Process);
        if (matcher1.find()) {
            owner = matcher1.group();
            owner = owner.replaceAll("人", "");
            owner = owner.replaceAll("#", "");
            owner = owner.replaceAll("：", "");
            owner = owner.replaceAll(":", "");
            jo.put("owner", owner);
        }

        if (TextUtils.isEmpty(owner)) {
            if (optionalFields.contains("owner") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            // String.replace removes every occurrence of the owner text, not only the labelled
            // one.
            utf8Process = utf8Process.replace(owner, "");
        }

        String engineNo = null;
        Matcher matcher2 = engineNumberPattern.matcher(utf8Process);
        if (matcher2.find()) {
            engineNo = matcher2.group();
            // For example, "号码：LFV2A21K###" becomes "LFV2A21K" once the label, the colon and the
            // "#" characters are removed.
            engineNo = engineNo.replaceAll("号码", "");
            engineNo = engineNo.replaceAll("#", "");
            engineNo = engineNo.replaceAll("：", "");
            engineNo = engineNo.replaceAll(":", "");
            jo.put("engineNo", engineNo);
        }

        if (TextUtils.isEmpty(engineNo)) {
            if (optionalFields.contains("engineNo") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            utf8Process = utf8Process.replace(engineNo, "");
        }
        XtScannerLog.d(DrivingLicenseParser.class, "get 3:" + utf8Process);

        String buildType = null;
        Matcher matcher3 = bandTypePattern.matcher(utf8Process);
        if (matcher3.find()) {
            buildType = matcher3.group();
            buildType = buildType.replaceAll("型号", "");
            buildType = buildType.replaceAll("#", "");
            buildType = buildType.replaceAll("：", "");
            buildType = buildType.replaceAll(":", "");
            jo.put("bandType", buildType);
        }

        if (TextUtils.isEmpty(buildType)) {
            if (optionalFields.contains("bandType") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            utf8Process = utf8Process.replace(buildType, "");
        }
        XtScannerLog.d(DrivingLicenseParser.class, "get 4:" + utf8Process);

        String vehicleType = null;
        Matcher matcher4 = vehicleTypePattern.matcher(utf8Process);
        if (matcher4.find()) {
            vehicleType = matcher4.group();
            vehicleType = vehicleType.replaceAll("类型", "");
            vehicleType = vehicleType.replaceAll("#", "");
            vehicleType = vehicleType.replaceAll("：", "");
            vehicleType = vehicleType.replaceAll(":", "");
            jo.put("vehicleType", vehicleType);
        }

        if (TextUtils.isEmpty(vehicleType)) {
            if (optionalFields.contains("vehicleType") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            utf8Process = utf8Process.replace(vehicleType, "");
        }
        XtScannerLog.d(DrivingLicenseParser.class, "get 5:" + utf8Process);

        String registerDate = null;
        Matcher matcher5 = registerDatePattern.matcher(utf8Process);
        if (matcher5.find()) {
            registerDate = matcher5.group();
            Log.d("testDL", "registerDate:" + registerDate);
            jo.put("registerDate", registerDate);
        }

        if (TextUtils.isEmpty(registerDate)) {
            if (optionalFields.contains("registerDate") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            // replaceFirst with a quoted pattern removes only the first copy. If the issue date
            // equals the register date, the second copy stays for the next search.
            utf8Process = utf8Process.replaceFirst(Pattern.quote(registerDate), "");
        }
        XtScannerLog.d(DrivingLicenseParser.class, "get 6:" + utf8Process);

        // The issue date uses the same format as the register date
        String issureDate = null;
        // After the register date is removed, the next date left in the text is taken as the issue
        // date.
        Matcher matcher6 = registerDatePattern.matcher(utf8Process);
        if (matcher6.find()) {
            issureDate = matcher6.group();
            jo.put("issueDate", issureDate);
        }

        if (TextUtils.isEmpty(issureDate)) {
            if (optionalFields.contains("issueDate") || neglectMissed) {
            } else {
                return false;
            }
        } else {
            utf8Process = utf8Process.replace(issureDate, "");
        }

        callback.onScanResult(bmp, jo, ocrResult);

        return true;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.callback = callback;
    }

    /**
     * @param skips 可缺省的字段名（"###" 分隔）
     */
    public final void setSkips(String skips) {
        // Clearing first makes each call replace the set instead of adding to it. The set is
        // static, so every instance shares it. For example, "owner###engineNo" yields {owner,
        // engineNo}, with empty entries skipped and names trimmed.
        optionalFields.clear();
        if (TextUtils.isEmpty(skips)) {
            return;
        }
        for (String field : skips.split("###")) {
            if (!TextUtils.isEmpty(field)) {
                optionalFields.add(field.trim());
            }
        }
    }
}
