/*
 * Animation property that writes an alpha value onto a UniNativeBaseView's host view. Reading it
 * always returns null.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class ViewAlphaProperty extends Property<UniNativeBaseView, Float> {
    @Override
    public Float get(UniNativeBaseView view) {
        return null;
    }

    public ViewAlphaProperty() {
        super(Float.TYPE, "93");
    }

    @Override
    public void set(UniNativeBaseView view, Float value) {
        // The value is unboxed before the null checks, so a null value throws even when there is
        // no view.
        float f = value.floatValue();
        NativeViewHost hostView;
        // A missing view or host view makes the write a silent no-op.
        if (view == null || (hostView = view.getHostView()) == null) {
            return;
        }
        hostView.setAlpha(f);
    }
}
