package app.ocr.model;

import android.graphics.Rect;

/**
 * OCR 扫描区域（一个矩形扫描框）
 */
public final class ScanArea {
    /** 扫描区域矩形 [left, top, right, bottom] */
    public final Rect area = new Rect();
    /** 计数 */
    public int count = 0;
    /** 是否已锁定 */
    public boolean locked = false;
    /** 是否已标记 */
    public boolean flagged = false;
    /** 字段名称 */
    public String name;
    /** 字段值 */
    public String value;

    /** 点是否严格位于区域内部（不含边界） */
    public boolean contains(int x, int y) {
        // Edges are excluded: for area (0,0,10,10), point (0,5) is outside and (1,5) is inside.
        return area != null && x > area.left && x < area.right && y > area.top && y < area.bottom;
    }
}
