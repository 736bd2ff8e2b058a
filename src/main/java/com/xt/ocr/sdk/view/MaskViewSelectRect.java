package com.xt.ocr.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 选框遮罩层（xt_scan_layout 中的 scan_mask_view_2，默认隐藏）。
 * ScanActivity 只通过 findViewById 取得它。
 */
public class MaskViewSelectRect extends View {

    public MaskViewSelectRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
