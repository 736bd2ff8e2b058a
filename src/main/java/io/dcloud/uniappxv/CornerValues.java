/*
 * Holds per-side and per-corner float values in two EnumMaps, both empty at construction; only
 * corner radii have a setter here.
 */
package io.dcloud.uniappxv;

import java.util.EnumMap;

/**
 * 各边与各角的取值容器
 */
public final class CornerValues {
    public final EnumMap<BorderSide, Float> keyStyles;
    public final EnumMap<CornerPosition, Float> cornerRadii;

    public CornerValues() {
        this.keyStyles = new EnumMap<>(BorderSide.class);
        this.cornerRadii = new EnumMap<>(CornerPosition.class);
    }

    public final void setCornerRadius(CornerPosition position, float px) {
        // ALL fans out to the four corners and, through the put below, is also stored under the
        // ALL key; e.g. setCornerRadius(ALL, 8f) leaves five entries of 8.0.
        if (position == CornerPosition.ALL) {
            this.cornerRadii.put(CornerPosition.TOP_LEFT, Float.valueOf(px));
            this.cornerRadii.put(CornerPosition.TOP_RIGHT, Float.valueOf(px));
            this.cornerRadii.put(CornerPosition.BOTTOM_LEFT, Float.valueOf(px));
            this.cornerRadii.put(CornerPosition.BOTTOM_RIGHT, Float.valueOf(px));
        }
        this.cornerRadii.put(position, Float.valueOf(px));
    }
}
