package com.xt.ocr.sdk.api;

/**
 * 通用字符串回调（图片 Base64 等）。
 */
public interface XtCallback {
    void callback(String result);
}
