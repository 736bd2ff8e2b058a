/*
 * One-shot layout listener that defers applying a page layout mode until its view has a real size.
 * It unregisters itself on the first layout with a positive width and height, then hands the
 * pending mode to UniPageImpl2.
 */
package io.dcloud.uniappxv;

import android.app.Activity;
import android.view.View;

public final class PendingLayoutListener implements View.OnLayoutChangeListener {
    public final Activity activity;
    public final UniPageImpl2 host;

    public PendingLayoutListener(UniPageImpl2 host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes with zero width or height are ignored, and the listener stays registered
        // for the next pass.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        view.removeOnLayoutChangeListener(this);
        // The page's reference is cleared only if it still points here, so a newer listener that
        // replaced this one is left in place.
        if (this.host.layoutChangeListener == this)
            this.host.layoutChangeListener = null;
        // The pending mode is read and cleared before it is applied, so it is used only once.
        Integer pendingMode = this.host.pendingLayoutMode;
        this.host.pendingLayoutMode = null;
        this.host.applyLayoutMode(this.activity, pendingMode);
    }
}
