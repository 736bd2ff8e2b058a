package com.xt.ocr.sdk.api;

/**
 * 扫描/相册识别结果回调，结果为 JSON 字符串。
 */
public interface XtScanResultCallback {
    void onResult(String result);
}
