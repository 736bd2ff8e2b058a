package com.xt.ocr.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 文字选取视图（xt_scan_layout 中的 text_pick_view，默认隐藏）。
 * ScanActivity 只通过 findViewById 取得它。
 */
public class TextPickView extends View {

    public TextPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
