/*
 * Finds a Chinese licence plate in OCR text and reports its number and type through the callback.
 * recognize normalises the text, then tries the patterns in a fixed order. It passes the first
 * match to emitResult, which turns a letter O into 0 after the first three characters. When
 * multi-verify is on, emitResult holds plates in a static set and reports one only when it repeats
 * or the set is full. parseLicensePlate runs the same pattern order with no callback.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import app.scan.ToastRunnable;
import scan.support.DeviceHelper;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicensePlateProcessor {
    
    public static LicensePlateProcessor instance;
    public ScanResultHandler callback;
    /**
     * Seven characters: a province character, a letter, then 5 digits or letters. It would also
     * match the first seven characters of an 8-character new-energy plate, so it is tried after
     * both new-energy patterns.
     */
    public static final Pattern normalPlatePattern = Pattern.compile("[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂挂琼川贵云渝藏陕甘青宁新]{1}[ABCDEFGHJKLMNOPQRSTUVWXYZ]{1}[0-9ABCDEFGHJKLMNOPQRSTUVWXYZ]{5}");
    /**
     * Eight characters: province, letter, a letter from A to K, one alphanumeric, then 4 digits.
     */
    public static final Pattern newEnergySmallPattern = Pattern.compile("[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂挂琼川贵云渝藏陕甘青宁新]{1}[ABCDEFGHJKLMNOPQRSTUVWXYZ]{1}[ABCDEFGHJK]{1}[0-9ABCDEFGHJKLMNOPQRSTUVWXYZ]{1}[0-9]{4}");
    /**
     * Eight characters: province, letter, 5 digits, then a letter from A to K.
     */
    public static final Pattern newEnergyLargePattern = Pattern.compile("[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂挂琼川贵云渝藏陕甘青宁新]{1}[ABCDEFGHJKLMNOPQRSTUVWXYZ]{1}[0-9]{5}[ABCDEFGHJK]{1}");
    /**
     * Province, a letter (O excluded), 4 alphanumerics and a one-character category suffix. The
     * suffix set includes 挂.
     */
    public static final Pattern specialPlatePattern = Pattern.compile("[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂挂琼川贵云渝藏陕甘青宁新]{1}[ABCDEFGHJKLMNPQRSTUVWXYZ]{1}[0-9A-Z]{4}[学挂领试超练警]{1}");
    public static final Pattern armedPolicePattern = Pattern.compile("WJ[京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂挂琼川贵云渝藏陕甘青宁新]?[0-9A-Z]{5}");
    public static final Pattern hkMacauPlatePattern = Pattern.compile("粤Z[0-9A-Z]{4}[港澳]{1}");
    public static final Pattern civilAviationPlatePattern = Pattern.compile("民航[0-9A-Z]{5}");
    /**
     * Plates seen while waiting for a repeat. The set is static, so it is shared by all instances
     * and survives across calls until a report clears it.
     */
    public static final HashSet<String> pendingPlates = new HashSet<>();
    /**
     * Written through setMultiVerify and read in emitResult. It is static, so it applies to all
     * instances.
     */
    public static volatile boolean multiVerifyEnabled = false;
    
    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static LicensePlateProcessor getInstance() {
        if (instance == null) {
            instance = new LicensePlateProcessor();
        }
        return instance;
    }

    /**
     * Returns true when any pattern matched and emitResult was called. Under multi-verify that
     * does not mean the callback fired.
     */
    public final boolean recognize(String ocrText, Bitmap bitmap, OCRResult ocrResult, boolean skipValidation) {
        if (TextUtils.isEmpty(ocrText)) {
            return false;
        }
        
        String cleanedText = DeviceHelper.stripCarriageReturns(ocrText);
        if (TextUtils.isEmpty(cleanedText)) {
            return false;
        }
        
        cleanedText = cleanedText.replaceAll("-", "");
        cleanedText = cleanedText.replaceAll("·", "");
        cleanedText = cleanedText.replaceAll(":", "");
        // 桂 becomes 挂 before matching. Both are in the province class, and each branch below turns
        // 挂 back into 桂 in the result.
        cleanedText = cleanedText.replace("桂", "挂");
        cleanedText = cleanedText.replaceAll("：", "");
        cleanedText = cleanedText.replace(" ", "");
        cleanedText = cleanedText.replace("\r", "");
        
        Log.d("LicensePlateProcessor", "result:" + cleanedText);
        
        // callback is dereferenced here unconditionally, so it must be set before recognize is
        // called.
        if (callback.activity.scanConfig.isDebug()) {
            callback.activity.runOnUiThread(new ToastRunnable(callback, cleanedText));
        }
        
        Matcher newEnergySmallMatcher = newEnergySmallPattern.matcher(cleanedText);
        if (newEnergySmallMatcher.find()) {
            String plateNumber = newEnergySmallMatcher.group().replace("挂", "桂");
            emitResult(bitmap, 1, plateNumber, "新能源小型车", ocrResult, skipValidation);
            return true;
        }
        
        Matcher newEnergyLargeMatcher = newEnergyLargePattern.matcher(cleanedText);
        if (newEnergyLargeMatcher.find()) {
            String plateNumber = newEnergyLargeMatcher.group().replace("挂", "桂");
            emitResult(bitmap, 2, plateNumber, "新能源大型车", ocrResult, skipValidation);
            return true;
        }
        
        Matcher normalPlateMatcher = normalPlatePattern.matcher(cleanedText);
        if (normalPlateMatcher.find()) {
            String plateNumber = normalPlateMatcher.group().replace("挂", "桂");
            emitResult(bitmap, 3, plateNumber, "正常燃油车", ocrResult, skipValidation);
            return true;
        }
        
        // Only a leading 挂 is turned back, so the 挂 category suffix stays intact, e.g. "挂A1234挂"
        // becomes "桂A1234挂".
        Matcher specialPlateMatcher = specialPlatePattern.matcher(cleanedText);
        if (specialPlateMatcher.find()) {
            String plateNumber = specialPlateMatcher.group();
            if (plateNumber.startsWith("挂")) {
                plateNumber = plateNumber.replaceFirst("挂", "桂");
            }
            emitResult(bitmap, 4, plateNumber, "特种车牌(学、挂、领、试、超、练、警)", ocrResult, skipValidation);
            return true;
        }
        
        Matcher armedPoliceMatcher = armedPolicePattern.matcher(cleanedText);
        if (armedPoliceMatcher.find()) {
            String plateNumber = armedPoliceMatcher.group().replace("挂", "桂");
            emitResult(bitmap, 5, plateNumber, "武警车牌", ocrResult, skipValidation);
            return true;
        }
        
        // The Hong Kong and Macau and civil aviation matches are used as found, with no 挂
        // handling.
        Matcher hkMacauMatcher = hkMacauPlatePattern.matcher(cleanedText);
        if (hkMacauMatcher.find()) {
            String plateNumber = hkMacauMatcher.group();
            emitResult(bitmap, 6, plateNumber, "港澳牌", ocrResult, skipValidation);
            return true;
        }
        
        Matcher civilAviationMatcher = civilAviationPlatePattern.matcher(cleanedText);
        if (civilAviationMatcher.find()) {
            String plateNumber = civilAviationMatcher.group();
            emitResult(bitmap, 7, plateNumber, "民航牌", ocrResult, skipValidation);
            return true;
        }
        
        return false;
    }
    
    /**
     * plateType is the code 1 to 7 chosen by recognize, and typeName is its label.
     */
    public final void emitResult(Bitmap bitmap, int plateType, String plateNumber, String typeName, OCRResult ocrResult, boolean skipValidation) {
        if (!TextUtils.isEmpty(plateNumber)) {
            // After the first three characters, a letter O is taken as the digit 0
            StringBuffer normalized = new StringBuffer();
            for (int i = 0; i < plateNumber.length(); i++) {
                char c = plateNumber.charAt(i);
                // Indexes 0 to 2 are left as they are. For example, "京AO12O4" becomes "京AO1204".
                if (i > 2) {
                    if (c == 'O' || c == 'o') {
                        c = '0';
                    }
                }
                normalized.append(c);
            }
            plateNumber = normalized.toString();
        }
        
        // skipValidation bypasses the repeat check and reports at once.
        if (multiVerifyEnabled && !skipValidation) {
            // A repeat of an earlier plate confirms it. It is reported and the pending set is
            // emptied for the next round.
            if (pendingPlates.contains(plateNumber)) {
                JSONObject result = new JSONObject();
                result.put("licensePlateType", plateType);
                result.put("licensePlateTypeName", typeName);
                result.put("licensePlate", plateNumber);
                XtScannerLog.d(LicensePlateProcessor.class, "====== sMultiVerify success");
                if (callback != null) {
                    callback.onScanResult(bitmap, result, ocrResult);
                }
                pendingPlates.clear();
            } else {
                // The size is checked before adding, so up to four distinct plates are held. A
                // fifth distinct plate, arriving at size 4, is reported anyway and the set is
                // cleared.
                if (pendingPlates.size() <= 3) {
                    XtScannerLog.d(LicensePlateProcessor.class, "====== sMultiVerifying add");
                    pendingPlates.add(plateNumber);
                } else {
                    JSONObject result = new JSONObject();
                    result.put("licensePlateType", plateType);
                    result.put("licensePlateTypeName", typeName);
                    result.put("licensePlate", plateNumber);
                    XtScannerLog.d(LicensePlateProcessor.class, "====== sMultiVerify failed");
                    if (callback != null) {
                        callback.onScanResult(bitmap, result, ocrResult);
                    }
                    pendingPlates.clear();
                }
            }
        } else {
            JSONObject result = new JSONObject();
            result.put("licensePlateType", plateType);
            result.put("licensePlateTypeName", typeName);
            result.put("licensePlate", plateNumber);
            if (callback != null) {
                callback.onScanResult(bitmap, result, ocrResult);
            }
        }
    }

    public final void setCallback(ScanResultHandler callback) {
        this.callback = callback;
    }

    /**
     * Sets the shared static flag, so it affects every instance.
     */
    public final void setMultiVerify(boolean multiVerify) {
        multiVerifyEnabled = multiVerify;
    }

    /**
     * 从文本中取出车牌号（不回调），未找到返回 null
     */
    public final String parseLicensePlate(String ocrText) {
        if (TextUtils.isEmpty(ocrText)) {
            return null;
        }
        String cleanedText = DeviceHelper.stripCarriageReturns(ocrText).replace("桂", "挂")
                .replace("-", "").replace("·", "").replace(":", "").replace("：", "").replace(" ", "");
        // Kept in the same order as recognize, so shorter patterns cannot match a prefix of a
        // longer plate first.
        Pattern[] patterns = {newEnergySmallPattern, newEnergyLargePattern, normalPlatePattern, specialPlatePattern,
                armedPolicePattern, hkMacauPlatePattern, civilAviationPlatePattern};
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(cleanedText);
            if (matcher.find()) {
                String plateNumber = matcher.group();
                return plateNumber.startsWith("挂") ? plateNumber.replaceFirst("挂", "桂") : plateNumber;
            }
        }
        return null;
    }
}
