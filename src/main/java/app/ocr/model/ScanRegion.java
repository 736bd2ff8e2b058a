package app.ocr.model;

import android.graphics.Rect;

/**
 * OCR 候选文本区域（表示一个识别到的文本块）
 */
public final class ScanRegion {
    /**
     * Counter shared by all regions; it starts at 1.
     */
    public static volatile int nextId = 1;

    /** 文本块包围盒 [left, top, right, bottom] */
    public final Rect bounds;
    /** 文本内容 */
    public String text;
    /** 所选字段的类型标签（结果 JSON 的键） */
    public String title;
    /** 区域标识 */
    public final String tag;
    /** 是否已被选中 */
    public boolean selected = false;
    /** 是否已启用 */
    public boolean enabled = false;
    /** 是否高亮显示 */
    public boolean highlighted = false;
    /** 标签 */
    public String label = "";
    /** 序号，未设置时为 -1 */
    public int index = -1;

    /**
     * bounds keeps the caller's Rect itself, so later changes to that Rect show through here.
     */
    public ScanRegion(Rect bounds, String tag) {
        this.bounds = bounds;
        this.tag = tag;
    }
}
