/*
 * Layout params carrying a left and top offset alongside width and height, plus pinned and
 * sizeLocked flags that both start false.
 */
package io.dcloud.uniappxv;

import android.view.ViewGroup;

public final class OffsetLayoutParams extends ViewGroup.LayoutParams {
    public boolean pinned;
    public boolean sizeLocked;
    public int left = 0;
    public int top = 0;

    public OffsetLayoutParams(int left, int top, int width, int height) {
        super(width, height);
        this.left = left;
        this.top = top;
        pinned = false;
        sizeLocked = false;
    }
}
