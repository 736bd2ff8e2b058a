/*
 * ScanFilter tied to a ScanActivity; it holds only the activity, which ScanResultRunnable uses.
 */
package app.scan;

import com.xt.ocr.sdk.ui.ScanActivity;

import scan.callback.ScanFilter;

/**
 * 扫描结果过滤器。
 */
public final class ScanResultListener implements ScanFilter {

    public final ScanActivity activity;

    public ScanResultListener(ScanActivity activity) {
        this.activity = activity;
    }
}
