/*
 * Maps the three measure modes to the fixed ints 0, 1 and 2 and back.
 */
package io.dcloud.uniappxv.bridge;

public enum UniNativeMeasureMode {
    Undefined(0),
    Exactly(1),
    AtMost(2);

    UniNativeMeasureMode(int value) {
        this.value = value;
    }

    public final int value;

    public static UniNativeMeasureMode fromInt(int value) {
        switch (value) {
            case 0:
                return Undefined;
            case 1:
                return Exactly;
            case 2:
                return AtMost;
        }
        // Any int other than 0, 1 or 2 is rejected here rather than mapped to a default mode.
        throw new IllegalArgumentException("Unknown enum value: " + value);
    }

    public int intValue() {
        return value;
    }
}
