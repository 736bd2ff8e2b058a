/*
 * Exposes a node style's solid color as an Integer android.util.Property.
 */
package io.dcloud.uniappxv;

import android.util.Property;

import io.dcloud.uniappxv.runtime.UniNativeBaseView;

public final class IntegerViewProperty extends Property<UniNativeBaseView, Integer> {
    public IntegerViewProperty() {
        super(int.class, "65");
    }

    @Override
    public Integer get(UniNativeBaseView node) {
        // Views that are not NativeNodeBase read as 0, and a null color also reads as 0.
        if (node instanceof NativeNodeBase) {
            Integer zIndex = ((NativeNodeBase) node).ensureStyle().getSolidColor();
            return zIndex != null ? zIndex : 0;
        }
        return 0;
    }

    @Override
    public void set(UniNativeBaseView node, Integer zIndex) {
        int zIndexInt = zIndex.intValue();
        // Views that are not NativeNodeBase are left unchanged.
        if (node instanceof NativeNodeBase) {
            ((NativeNodeBase) node).ensureStyle().setSolidColor(zIndexInt);
        }
    }
}
