/*
 * Pulls invoice fields out of OCR text with regular expressions and hands them to the callback as
 * one JSON object. The text is first stripped of carriage returns and spaces, and most patterns
 * expect '#' delimiters around values. Fields are read in a fixed order, and each stage is a gate.
 * If the invoice code, verification code or date is missing, parsing stops. Tax IDs and later
 * fields are only read when two names were found. The callback fires only when an amount in
 * Chinese capital numerals is found, so callback must be set before such text arrives.
 */
package app.ocr.parser;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.vision.OCRResult;

import app.scan.ScanResultHandler;
import scan.support.DeviceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InvoiceProcessor {
    
    public static InvoiceProcessor instance;
    /**
     * Receives the finished JSON at the end of parseInvoice. It is dereferenced there without a
     * null check.
     */
    public ScanResultHandler callback;
    /**
     * Twelve digits, preceded by '#', an ASCII colon or a full-width colon and followed by '#'.
     * The delimiters are stripped after matching.
     */
    public static final Pattern invoiceCodePattern = Pattern.compile("[#:：]\\d{12}#");
    /**
     * Twenty digits followed by '#'. The stored value is also used later to reject tax-ID
     * candidates that appear inside it.
     */
    public static final Pattern verificationCodePattern = Pattern.compile("\\d{20}#");
    public static final Pattern invoiceDatePattern = Pattern.compile("\\d{4}年\\d{2}月\\d{2}日");
    /**
     * A label character and colon, an optional "###", then 3 to 30 CJK or alphanumeric characters
     * ending in "###". The first match becomes the purchaser and any later match the seller.
     */
    public static final Pattern namePattern = Pattern.compile("称[:：](?:###)?[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{3,30}###");
    /**
     * Eighteen characters in total: 8 digits, then 10 digits or uppercase letters, after the label
     * character and colon.
     */
    public static final Pattern taxIdPattern = Pattern.compile("号[:：](?:###)?[0-9]{8}[0-9A-Z]{10}");
    /**
     * Fallback ID form with 15 alphanumerics ending in "###". It is tried only when fewer than two
     * 18-character IDs were found.
     */
    public static final Pattern serialNumberPattern = Pattern.compile("号[:：](?:###)?[a-zA-Z0-9]{15}###");
    public static final Pattern addressPattern = Pattern.compile("话[:：](?:###)?[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{3,50}###");
    public static final Pattern bankAccountPattern = Pattern.compile("账号[:：](?:###)?[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{3,50}###");
    /**
     * Three or more Chinese capital numeral and unit characters in a row. Its presence is the last
     * gate before the callback fires.
     */
    public static final Pattern priceUpperPattern = Pattern.compile("[壹贰叁肆伍陆柒捌玖拾佰仟万亿兆元角分整零圆]{3,50}");
    /**
     * A decimal with exactly two fraction digits. With up to 15 integer digits, Double.parseDouble
     * always accepts a match.
     */
    public static final Pattern priceLowerPattern = Pattern.compile("[0-9]{1,15}\\.[0-9]{2}");
    /**
     * Two runs of 1 to 30 characters, each preceded by '*', as in "*category*item".
     */
    public static final Pattern goodsPattern = Pattern.compile("\\*[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{1,30}\\*[\\u3400-\\u4DBF\\u4E00-\\u9FFFa-zA-Z0-9]{1,30}");
    /**
     * One to four digits or dots followed by '%', e.g. "13%". Only the first match is used.
     */
    public static final Pattern taxRatePattern = Pattern.compile("[0-9.]{1,4}%");

    /**
     * Returns nothing and reports nothing when a required field is absent. Fields already put into
     * resultJson are then discarded.
     */
    public final void parseInvoice(String ocrText, Bitmap bitmap, OCRResult ocrResult) {
        if (TextUtils.isEmpty(ocrText)) {
            return;
        }
        
        JSONObject resultJson = new JSONObject();
        // Removes carriage returns and ASCII spaces so the whitespace-free patterns match across
        // spaced OCR output. Other whitespace is kept.
        String cleanedText = DeviceHelper.stripCarriageReturns(ocrText);
        cleanedText = cleanedText.replace(" ", "");
        
        XtScannerLog.d(InvoiceProcessor.class, "utf8Process:" + cleanedText);
        
        String invoiceCode = null;
        Matcher invoiceCodeMatcher = invoiceCodePattern.matcher(cleanedText);
        if (invoiceCodeMatcher.find()) {
            invoiceCode = invoiceCodeMatcher.group();
            // Strips every delimiter, e.g. "#123456789012#" becomes "123456789012".
            invoiceCode = invoiceCode.replace("#", "").replace(":", "").replace("：", "");
            XtScannerLog.d(InvoiceProcessor.class, "sn:" + invoiceCode);
            resultJson.put("invoiceCode", invoiceCode);
        }
        
        if (TextUtils.isEmpty(invoiceCode)) {
            return;
        }
        
        // Scanning restarts at the start of the text for each pattern, so the fields may appear in
        // any order.
        String verificationCode = null;
        Matcher verificationCodeMatcher = verificationCodePattern.matcher(cleanedText);
        if (verificationCodeMatcher.find()) {
            verificationCode = verificationCodeMatcher.group();
            verificationCode = verificationCode.replace("#", "");
            XtScannerLog.d(InvoiceProcessor.class, "vn:" + verificationCode);
            resultJson.put("VerificationCode", verificationCode);
        }
        
        if (TextUtils.isEmpty(verificationCode)) {
            return;
        }
        
        String invoiceDate = null;
        Matcher invoiceDateMatcher = invoiceDatePattern.matcher(cleanedText);
        if (invoiceDateMatcher.find()) {
            invoiceDate = invoiceDateMatcher.group();
            XtScannerLog.d(InvoiceProcessor.class, "date:" + invoiceDate);
            resultJson.put("invoiceDate", invoiceDate);
        }
        
        if (TextUtils.isEmpty(invoiceDate)) {
            return;
        }
        
        String purchaserName = null;
        String sellerName = null;
        Matcher nameMatcher = namePattern.matcher(cleanedText);
        // Every match after the first overwrites sellerName, so with three name matches the seller
        // is the last one.
        while (nameMatcher.find()) {
            String name = nameMatcher.group();
            // These replace calls remove the label character and colons anywhere in the value, not
            // only in the prefix.
            name = name.replace("#", "").replace("称", "").replace("：", "").replace(":", "");
            if (TextUtils.isEmpty(purchaserName)) {
                purchaserName = name;
                XtScannerLog.d(InvoiceProcessor.class, "name1:" + purchaserName);
                resultJson.put("purchaserName", purchaserName);
            } else {
                sellerName = name;
                XtScannerLog.d(InvoiceProcessor.class, "name2:" + sellerName);
                resultJson.put("sellerName", sellerName);
            }
        }
        
        // Both names are required. Otherwise no further fields are read and the callback is never
        // invoked.
        if (!TextUtils.isEmpty(purchaserName) && !TextUtils.isEmpty(sellerName)) {
            String taxId1 = null;
            String taxId2 = null;
            Matcher taxIdMatcher = taxIdPattern.matcher(cleanedText);
            while (taxIdMatcher.find()) {
                String taxId = taxIdMatcher.group();
                taxId = taxId.replace(":", "").replace("：", "").replace("#", "").replace("号", "");
                // Skips a candidate found inside the verification code. A repeat of taxId1 is
                // ignored, while a third distinct ID overwrites taxId2.
                if (!verificationCode.contains(taxId)) {
                    if (TextUtils.isEmpty(taxId1)) {
                        taxId1 = taxId;
                    } else if (!taxId1.equals(taxId)) {
                        taxId2 = taxId;
                    }
                }
            }
            
            // The fallback loop does no duplicate or verification-code check. The first serial
            // fills taxId1 if it is empty, and every later one overwrites taxId2.
            if (TextUtils.isEmpty(taxId1) || TextUtils.isEmpty(taxId2)) {
                Matcher serialMatcher = serialNumberPattern.matcher(cleanedText);
                while (serialMatcher.find()) {
                    String serial = serialMatcher.group();
                    serial = serial.replace(":", "").replace("：", "").replace("#", "").replace("号", "");
                    if (TextUtils.isEmpty(taxId1)) {
                        taxId1 = serial;
                    } else {
                        taxId2 = serial;
                    }
                }
            }
            
            // Reaching this with neither ID stops parsing. With one ID, the position test below
            // decides its role.
            if (TextUtils.isEmpty(taxId1) && TextUtils.isEmpty(taxId2)) {
                return;
            }
            
            if (!TextUtils.isEmpty(taxId1) && !TextUtils.isEmpty(taxId2)) {
                // With two IDs the found order decides the roles, purchaser first. The indexes are
                // only logged.
                int index1 = cleanedText.indexOf(taxId1);
                int index2 = cleanedText.indexOf(taxId2);
                XtScannerLog.d(InvoiceProcessor.class, "ucc1Index:" + index1 + " ucc2Index:" + index2);
            } else {
                int index = cleanedText.indexOf(taxId1);
                XtScannerLog.d(InvoiceProcessor.class, "ucc1:" + taxId1 + " length:" + cleanedText.length() + " index:" + index);
                // A lone ID whose first occurrence is at or past the middle counts as the
                // seller's. For example, with a 400-character text, index 250 ≥ 200, so it becomes
                // sellerTIN.
                if (index >= cleanedText.length() / 2) {
                    taxId2 = taxId1;
                    taxId1 = null;
                }
            }
            
            if (!TextUtils.isEmpty(taxId1)) {
                XtScannerLog.d(InvoiceProcessor.class, "ucc1:" + taxId1);
                resultJson.put("purchaserTIN", taxId1);
            }
            
            if (!TextUtils.isEmpty(taxId2)) {
                XtScannerLog.d(InvoiceProcessor.class, "ucc2:" + taxId2);
                resultJson.put("sellerTIN", taxId2);
            }
            
            Matcher priceUpperMatcher = priceUpperPattern.matcher(cleanedText);
            if (priceUpperMatcher.find()) {
                String priceUpper = priceUpperMatcher.group();
                XtScannerLog.d(InvoiceProcessor.class, "priceUpper:" + priceUpper);
                resultJson.put("priceUpper", priceUpper);
                
                // The largest decimal amount is taken as the price. For matches "100.00", "13.00"
                // and "113.00" it is 113.0. It stays 0.0 when no decimal is present.
                double maxPrice = 0.0;
                Matcher priceLowerMatcher = priceLowerPattern.matcher(cleanedText);
                while (priceLowerMatcher.find()) {
                    String priceLower = priceLowerMatcher.group();
                    double currentPrice = Double.parseDouble(priceLower);
                    if (currentPrice > maxPrice) {
                        maxPrice = currentPrice;
                    }
                    XtScannerLog.d(InvoiceProcessor.class, "priceLower:" + priceLower);
                    XtScannerLog.d(InvoiceProcessor.class, "price:" + currentPrice);
                }
                
                XtScannerLog.d(InvoiceProcessor.class, "priceMax:" + maxPrice);
                resultJson.put("price", maxPrice);
                
                Matcher taxRateMatcher = taxRatePattern.matcher(cleanedText);
                if (taxRateMatcher.find()) {
                    String taxRate = taxRateMatcher.group();
                    XtScannerLog.d(InvoiceProcessor.class, "taxRate:" + taxRate);
                    resultJson.put("taxRate", taxRate);
                }
                
                Matcher goodsMatcher = goodsPattern.matcher(cleanedText);
                // "goods" is always written, as an empty array when nothing matches.
                JSONArray goodsArray = new JSONArray();
                while (goodsMatcher.find()) {
                    String goods = goodsMatcher.group();
                    XtScannerLog.d(InvoiceProcessor.class, "goods:" + goods);
                    goodsArray.add(goods);
                }
                resultJson.put("goods", goodsArray);
                
                String address1 = null;
                String address2 = null;
                Matcher addressMatcher = addressPattern.matcher(cleanedText);
                // Same scheme as names: the first match is the purchaser address and each later
                // match overwrites the seller address.
                while (addressMatcher.find()) {
                    String address = addressMatcher.group();
                    address = address.replace("#", "").replace("话", "").replace("：", "").replace(":", "");
                    if (TextUtils.isEmpty(address1)) {
                        address1 = address;
                        XtScannerLog.d(InvoiceProcessor.class, "addr1:" + address1);
                    } else {
                        address2 = address;
                        XtScannerLog.d(InvoiceProcessor.class, "addr2:" + address2);
                    }
                }
                
                if (!TextUtils.isEmpty(address1) && !TextUtils.isEmpty(address2)) {
                    resultJson.put("purchaserADDR", address1);
                    resultJson.put("sellerADDR", address2);
                } else if (!TextUtils.isEmpty(address1)) {
                    int index = cleanedText.indexOf(address1);
                    // A lone address uses a strict '>' against half the length, so one starting
                    // exactly at the midpoint goes to the purchaser. The tax-ID check uses '>='.
                    if (index > cleanedText.length() / 2) {
                        resultJson.put("sellerADDR", address1);
                    } else {
                        resultJson.put("purchaserADDR", address1);
                    }
                }
                
                String bankInfo1 = null;
                String bankInfo2 = null;
                Matcher bankMatcher = bankAccountPattern.matcher(cleanedText);
                // Bank details follow the address scheme: first match, then last match, with the
                // same midpoint test for a lone value.
                while (bankMatcher.find()) {
                    String bankInfo = bankMatcher.group();
                    bankInfo = bankInfo.replace("#", "").replace("账号", "").replace("：", "").replace(":", "");
                    if (TextUtils.isEmpty(bankInfo1)) {
                        bankInfo1 = bankInfo;
                        XtScannerLog.d(InvoiceProcessor.class, "bankInfo1:" + bankInfo1);
                    } else {
                        bankInfo2 = bankInfo;
                        XtScannerLog.d(InvoiceProcessor.class, "bankInfo2:" + bankInfo2);
                    }
                }
                
                if (!TextUtils.isEmpty(bankInfo1) && !TextUtils.isEmpty(bankInfo2)) {
                    resultJson.put("purchaserBankInfo", bankInfo1);
                    resultJson.put("sellerBankInfo", bankInfo2);
                } else if (!TextUtils.isEmpty(bankInfo1)) {
                    int index = cleanedText.indexOf(bankInfo1);
                    if (index > cleanedText.length() / 2) {
                        resultJson.put("sellerBankInfo", bankInfo1);
                    } else {
                        resultJson.put("purchaserBankInfo", bankInfo1);
                    }
                }
                
                XtScannerLog.d(InvoiceProcessor.class, "resultJson:" + resultJson);
                // Reached only when the names, at least one tax ID and a capital-numeral amount
                // were all found.
                callback.onScanResult(bitmap, resultJson, ocrResult);
            }
        }
    }

    /**
     * Must be called before parseInvoice can reach its final callback.
     */
    public final void setCallback(ScanResultHandler callback) {
        this.callback = callback;
    }
}
