/*
 * Accessibility delegate that presents a custom vertical scroll container to accessibility
 * services as a standard ScrollView. Events and node info report the scroll position, and node
 * info offers backward/up and forward/down actions depending on where the view sits in its scroll
 * range. Performing one of those actions smooth-scrolls by one visible page, clamped to the range.
 * Every callback casts the host to ScrollableView, so the delegate only works on such views; any
 * other host throws ClassCastException.
 */
package io.dcloud.uniappxv;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    @Override // androidx.core.view.AccessibilityDelegateCompat
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        // getScrollRange serves as the largest vertical offset; a range of 0 means the content
        // fits, and the event is then marked not scrollable.
        ScrollableView scrollView = (ScrollableView) host;
        event.setClassName("android.widget.ScrollView");
        event.setScrollable(scrollView.getScrollRange() > 0);
        event.setScrollX(scrollView.getScrollX());
        event.setScrollY(scrollView.getScrollY());
        event.setMaxScrollX(scrollView.getScrollX());
        event.setMaxScrollY(scrollView.getScrollRange());
    }

    @Override // androidx.core.view.AccessibilityDelegateCompat
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        ScrollableView scrollView = (ScrollableView) host;
        info.setClassName("android.widget.ScrollView");
        if (scrollView.isEnabled()) {
            int scrollRange = scrollView.getScrollRange();
            if (scrollRange > 0) {
                info.setScrollable(true);
                // Actions are added per direction: at scrollY 0 only forward/down, at scrollY
                // equal to the range only backward/up, and in between both.
                if (scrollView.getScrollY() > 0) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP);
                }
                if (scrollView.getScrollY() < scrollRange) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN);
                }
            }
        }
    }

    @Override // androidx.core.view.AccessibilityDelegateCompat
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // An action the base delegate handles ends here with true and is not treated as a scroll.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }
        ScrollableView scrollView = (ScrollableView) host;
        if (!scrollView.isEnabled()) {
            return false;
        }
        // When the view has no transform and is at least partly on screen, the page uses the
        // height of its visible part, so a clipped view scrolls by what shows; with a transform,
        // or when fully off screen, getHeight is used.
        int effectiveHeight = scrollView.getHeight();
        Rect tempRect = new Rect();
        if (scrollView.getMatrix().isIdentity() && scrollView.getGlobalVisibleRect(tempRect)) {
            effectiveHeight = tempRect.height();
        }
        // 8192 is the framework value of ACTION_SCROLL_BACKWARD and is accepted alongside the
        // scroll-up action id.
        if (action == 8192 || action == android.R.id.accessibilityActionScrollUp) {
            // The view moves up by one page minus vertical padding and stops at 0; e.g. height
            // 800, padding 20 and 20, scrollY 500 gives a page of 760 and a target of max(500 -
            // 760, 0) = 0, a scroll of -500.
            int visibleHeight = (effectiveHeight - scrollView.getPaddingBottom()) - scrollView.getPaddingTop();
            int nextScrollY2 = Math.max(scrollView.getScrollY() - visibleHeight, 0);
            // At the top the target equals scrollY, and false tells the service nothing moved.
            if (nextScrollY2 != scrollView.getScrollY()) {
                // A dx of -scrollX also brings any horizontal offset back to 0.
                scrollView.smoothScrollBy(0 - scrollView.getScrollX(), nextScrollY2 - scrollView.getScrollY(), true);
                return true;
            }
            return false;
        }
        // 4096 is the value of ACTION_SCROLL_FORWARD; an action that is neither a backward nor a
        // forward scroll is declined.
        if (action != 4096 && action != android.R.id.accessibilityActionScrollDown) {
            return false;
        }
        int visibleHeight2 = (effectiveHeight - scrollView.getPaddingBottom()) - scrollView.getPaddingTop();
        // Forward mirrors backward but clamps to the range: scrollY 500, page 760 and range 1000
        // give min(1260, 1000) = 1000, so dy is 500.
        int nextScrollY3 = Math.min(scrollView.getScrollY() + visibleHeight2, scrollView.getScrollRange());
        if (nextScrollY3 != scrollView.getScrollY()) {
            int dx = 0 - scrollView.getScrollX();
            int dy = nextScrollY3 - scrollView.getScrollY();
            scrollView.smoothScrollBy(dx, dy, true);
            return true;
        }
        return false;
    }
}
