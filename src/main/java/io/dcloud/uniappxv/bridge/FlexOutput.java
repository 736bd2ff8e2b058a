/*
 * Packs a width and a height into one long and unpacks them again: the width's raw float bits go
 * in the high 32 bits and the height's in the low 32, and int sizes are converted to float first.
 */
package io.dcloud.uniappxv.bridge;

public class FlexOutput {
    public static float getHeight(long size) {
        return (float) Float.intBitsToFloat((int) size);
    }

    public static float getWidth(long size) {
        return (float) Float.intBitsToFloat((int) (size >> 32));
    }

    public static long make(float width, float height) {
        int widthBits = Float.floatToRawIntBits(width);
        int heightBits = Float.floatToRawIntBits(height);
        // The mask stops a height whose bit pattern is negative from sign-extending over the width
        // bits.
        return ((long)widthBits << 32) | ((long)heightBits & 0xFFFFFFFFL);
    }

    public static long make(int width, int height) {
        return make((float)width, (float)height);
    }
}
