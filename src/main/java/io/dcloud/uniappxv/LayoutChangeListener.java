/*
 * Counts global layout passes while the host page has a pending resize, then lets the host decide
 * whether to remove this listener.
 */
package io.dcloud.uniappxv;

import android.view.ViewTreeObserver;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final UniPageImpl2 host;

    public LayoutChangeListener(UniPageImpl2 host) {
        this.host = host;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        PendingResize pendingResize = this.host.pendingResize;
        // Without a pending resize, layout passes are ignored.
        if (pendingResize == null) {
            return;
        }
        pendingResize.globalLayoutPassCount++;
        this.host.maybeRemoveLayoutListener(this.host.isLayoutReady(), true);
    }
}
