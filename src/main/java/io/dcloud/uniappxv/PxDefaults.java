/*
 * Holds two values computed once at class load, each the result of ValueHelper.value2px applied to
 * 50.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.utils.ValueHelper;

public final class PxDefaults {
    public static final PxDefaults instance = new PxDefaults();
    public static final float defaultPx;
    public static final float defaultPxSecond;

    static {
        int value1 = 50;
        int value2 = 50;
        ValueHelper helper = ValueHelper.INSTANCE;
        defaultPx = helper.value2px(Integer.valueOf(value1));
        defaultPxSecond = helper.value2px(Integer.valueOf(value2));
    }
}
