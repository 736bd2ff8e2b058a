/*
 * Contract for native views that show a prebuilt text Layout, with settings for vertical alignment
 * and text selection.
 */
package io.dcloud.uniappxv;

import android.text.Layout;

/**
 *  文本布局视图接口
 */
public interface TextLayoutView extends NativeViewHost {
    void setNativeLayout(Layout layout);
    // 文本垂直对齐
    void setVerticalAlign(String value);
    String getVerticalAlignValue();

    // 文本是否可选
    void setUserSelect(boolean value);
    boolean getUserSelectEnabled();
}
