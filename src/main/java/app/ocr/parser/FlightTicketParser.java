/*
 * Reads an itinerary row by row, where '###' separates rows, and extracts a date, then a flight
 * number, then a seat, and optionally a time. Each item is removed from the text or matched
 * against whole rows so that it is not mistaken for the next item. When multiVerifyEnabled is on
 * and the input is not a PDF, a result is passed on only after the same flight number appears
 * twice, or when three different numbers are already cached. The cache and flag are static and
 * shared by all instances.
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
 * 机票行程单解析器（多次交叉验证机制）
 * <p>
 * 职责：
 *  1. 去除所有回车符后提取航班号、日期、座位号
 *  2. 可配置多次交叉验证（相同航班号再次出现或缓存超过 2 个时才回调）
 *  3. 结果字段：
 *     - flightNo   : 航班号（如 AB1234）
 *     - flightDate : 日期（如 01JAN）
 *     - seatNo     : 座位号（如 23F）
 *     - flightTime : 时间（可选，如 1430）
 */
public final class FlightTicketParser {

    public static FlightTicketParser instance;

    public ScanResultHandler resultCallback;

    /**
     * The three flight-number forms are tried in this order on each row: two letters, then
     * digit+letter, then letter+digit, each followed by three or four digits.
     */
    public static final Pattern letterPrefixFlightPattern = Pattern.compile("[A-Z]{2}[0-9]{3,4}");
    public static final Pattern digitPrefixFlightPattern  = Pattern.compile("[0-9]{1}[A-Z]{1}[0-9]{3,4}");
    public static final Pattern letterDigitFlightPattern  = Pattern.compile("[A-Z]{1}[0-9]{1}[0-9]{3,4}");
    public static final Pattern flightDatePattern         = Pattern.compile("(0[1-9]|[12][0-9]|3[01])(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)");
    /**
     * The seat letter skips I, and one optional suffix character may follow, so "23F" and "5K+"
     * both match.
     */
    public static final Pattern seatNoPattern             = Pattern.compile("[0-9]{1,2}[A-HJ-K][+EBX]?");
    /**
     * Only a four-digit row that is exactly a time is used, for example "1430".
     */
    public static final Pattern flightTimePattern         = Pattern.compile("[0-2][0-9][0-5][0-9]");

    /** 交叉验证缓存：跟踪已出现过的航班号 */
    public static final HashSet<String> seenFlightNos = new HashSet<>();

    /** 是否启用多次交叉验证（volatile 确保多线程可见性） */
    public static volatile boolean multiVerifyEnabled = false;

    public FlightTicketParser() {}

    /**
     * @param text     OCR 文本
     * @param modelBmp 识别的图片
     * @param result   OCR 原始结果
     * @param isPdf    是否来自 PDF（为 true 时跳过交叉验证）
     * @return true=已回调, false=未匹配或等待交叉验证
     */
    public final boolean parse(String text, Bitmap modelBmp, OCRResult result, boolean isPdf) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Unlike the other parsers, spaces are not removed from the whole text; they are removed
        // per row during the flight-number search.
        String utf8 = DeviceHelper.stripCarriageReturns(text);
        XtScannerLog.d(FlightTicketParser.class, "utf8Process:" + utf8);

        Matcher fightDatePatternMatcher = flightDatePattern.matcher(utf8);

        String fightDate = "";     // 航班日期
        String flightNo = "";      // 航班号
        String seatNo = "";        // 座位号
        String flightTime = "";    // 航班时间
        if (fightDatePatternMatcher.find()) {
            fightDate = fightDatePatternMatcher.group();
            XtScannerLog.d(FlightTicketParser.class, "find fightDate:" + fightDate);

            // 去除日期后提取航班号和座位号
            String restUtf8 = utf8.replaceAll(fightDate, "");
            // The date is removed before splitting, so its day digits cannot be read as part of a
            // flight number or seat.
            String[] rows = restUtf8.split("###");

            for (String row : rows) {
                if (!TextUtils.isEmpty(row)) {
                    row = row.replaceAll(" ", "");
                    // The regex searches inside a row, but the check below keeps a number only if
                    // it is the whole row.
                    Matcher letterPrefixFlightMatcher = letterPrefixFlightPattern.matcher(row);
                    if (letterPrefixFlightMatcher.find()) {
                        flightNo = letterPrefixFlightMatcher.group();
                    } else {
                        Matcher digitPrefixFlightMatcher = digitPrefixFlightPattern.matcher(row);
                        if (digitPrefixFlightMatcher.find()) {
                            flightNo = digitPrefixFlightMatcher.group();
                        } else {
                            Matcher letterDigitFlightMatcher = letterDigitFlightPattern.matcher(row);
                            if (letterDigitFlightMatcher.find()) {
                                flightNo = letterDigitFlightMatcher.group();
                            }
                        }
                    }
                    // An empty result moves to the next row, and an exact row such as "AB1234"
                    // ends the search. A partial hit such as "AB1234PEK" is discarded by resetting
                    // the value to "".
                    if (TextUtils.isEmpty(flightNo)
                            || row.equals(flightNo)) {
                        if (TextUtils.isEmpty(flightNo) == false) {
                            break;
                        }
                    } else {
                        XtScannerLog.d(FlightTicketParser.class, "not commit but find flightNo item:" + flightNo);
                        flightNo = "";
                    }
                }
            }
            if (TextUtils.isEmpty(flightNo)) {
                return false;
            }

            XtScannerLog.d(FlightTicketParser.class, "find flightNo:" + flightNo);

            // The flight number is removed before the seat search, so a row such as "AB1234"
            // cannot supply a seat such as "34".
            restUtf8 = restUtf8.replaceAll(flightNo, "");

            rows = restUtf8.split("###");

            // 找座位号
            boolean hasFindSeatNo = false;
            for (String row : rows) {
                if (!TextUtils.isEmpty(row)) {
                    Matcher seatNoPatternMatcher = seatNoPattern.matcher(row);
                    if (seatNoPatternMatcher.find()) {
                        seatNo = seatNoPatternMatcher.group();
                        XtScannerLog.d(FlightTicketParser.class, "find 1 seatNo:" + seatNo);
                    } else {
                        continue;
                    }
                    // As with the flight number, only a row that is exactly the seat counts. The
                    // loop keeps overwriting seatNo until such a row is found.
                    if (row.equals(seatNo)) {
                        hasFindSeatNo = true;
                        break;
                    }
                }
            }
            if (!hasFindSeatNo) {
                return false;
            }

            XtScannerLog.d(FlightTicketParser.class, "find seatNo:" + seatNo);

            JSONObject res = new JSONObject();
            res.put("flightNo", flightNo);
            res.put("flightDate", fightDate);
            res.put("seatNo", seatNo);

            // 找航班时间（仅整行完全匹配时采用）
            for (String row : rows) {
                // These rows are the ones left after the flight number was removed, so a seat row
                // never equals a four-digit time.
                if (!TextUtils.isEmpty(row)) {
                    String foundTime;
                    Matcher flightTimePatternMatcher = flightTimePattern.matcher(row);
                    if (flightTimePatternMatcher.find()) {
                        foundTime = flightTimePatternMatcher.group();
                        XtScannerLog.d(FlightTicketParser.class, "find 1 flightTime:" + foundTime);
                    } else {
                        continue;
                    }
                    if (row.equals(foundTime)) {
                        flightTime = foundTime;
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(flightTime)) {
                res.put("flightTime", flightTime);
            }

            // Without cross-checking, the result counts as handled only if a handler is set;
            // otherwise the call returns false.
            if (!multiVerifyEnabled || isPdf) {
                if (resultCallback != null) {
                    resultCallback.onScanResult(modelBmp, res, result);
                    return true;
                }
                return false;
            } else {
                // 交叉验证：相同航班号再次出现才回调
                if (seenFlightNos.contains(flightNo)) {
                    // A repeat sighting empties the cache, so the next ticket needs its own two
                    // sightings; true is returned even when no handler is set.
                    seenFlightNos.clear();
                    if (resultCallback != null) {
                        resultCallback.onScanResult(modelBmp, res, result);
                    }
                    return true;
                } else {
                    // 缓存超过 2 个时直接回调
                    if (seenFlightNos.size() > 2) {
                        // Three different numbers already cached means the readings disagree, so
                        // the current number is passed on and the cache is reset. For example,
                        // after AB1234, CD567 and EF890, a fourth distinct number is emitted at
                        // once.
                        seenFlightNos.clear();
                        if (resultCallback != null) {
                            resultCallback.onScanResult(modelBmp, res, result);
                        }
                        return true;
                    }
                    // 添加到缓存，不回调
                    seenFlightNos.add(flightNo);
                    // The first sighting is only recorded; the caller must send another frame for
                    // it to be confirmed.
                    XtScannerLog.d(FlightTicketParser.class, "sMultiVerify continue");
                    return false;
                }
            }
        }
        return false;
    }

    public final void setCallback(ScanResultHandler callback) {
        this.resultCallback = callback;
    }

    /**
     * The flag is static, so this changes the behaviour of every instance.
     */
    public final void setMultiVerify(boolean multiVerify) {
        multiVerifyEnabled = multiVerify;
    }
}
