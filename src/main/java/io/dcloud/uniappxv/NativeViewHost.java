/*
 * Contract through which the runtime drives an element's native presentation. It covers layout
 * size, two parent links, visibility, alpha, z-order, padding, scroll offset, drawing and
 * lifecycle. drawNode falls back to draw2 unless overridden, and both visibility hooks do nothing
 * by default.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public interface NativeViewHost {
    void destroy();
    void detach();
    float getAlpha();
    View getAndroidView();
    UniNativeLayout getLayoutSize();
    /**
     * The logical parent is kept as a ViewContainer, separate from the Android ViewGroup returned
     * by getRealParentView. Each has its own setter.
     */
    ViewContainer getParentView();
    ViewGroup getRealParentView();
    int getVisibility();
    /**
     * ZIndexComparator reads this value to order sibling hosts.
     */
    int getZIndex();
    boolean isAttached();
    boolean isRealNativeView();
    void reset2();
    void setAlpha(float value);
    void setBackground(Drawable bg);
    void setFixed(boolean isFixed);
    void setLayoutSize(UniNativeLayout layout);
    void setParentView(ViewContainer parentView);
    void setRealParentView(ViewGroup parentView);
    void setPadding(int left, int top, int right, int bottom);
    void setVisibility(int visibility);
    void setZIndex(int zIndex);
    void invalidate();
    void draw2(Canvas canvas);
    void addChildView(View child, int index);
    void setScrollOffset(int offset);
    // Draws this host into its parent's canvas when it is a render node rather than an attached view.
    default void drawNode(Canvas canvas) { draw2(canvas); }
    default void onHostVisibilityChanged(View view, int visibility) {}
    default void onHostWindowVisibilityChanged(int visibility) {}
}
