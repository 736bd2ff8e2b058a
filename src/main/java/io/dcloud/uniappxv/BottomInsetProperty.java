/*
 * An android.util.Property over int values that is write-only: get always yields null, and set on
 * a NativeNodeBase target resets that node's background style, then gives it a bottom border
 * color.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class BottomInsetProperty extends Property {
    public BottomInsetProperty() {
        super(Integer.TYPE, "62");
    }

    @Override
    public final Object get(Object object) {
        return null;
    }

    @Override
    public final void set(Object object, Object value) {
        UniNativeBaseView delegate = (UniNativeBaseView) object;
        int color = ((Number) value).intValue();

        // Targets that are not NativeNodeBase are left untouched.
        if (delegate instanceof NativeNodeBase) {
            BackgroundStyle bgStyle = ((NativeNodeBase) delegate).ensureStyle();
            bgStyle.reset();
            bgStyle.setBorderColor(BorderSide.BOTTOM, color);
        }
    }
}
