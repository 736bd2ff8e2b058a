/*
 * Immutable carrier for one pointer position given in four coordinate spaces, each as an x and y
 * pair: local, client, page and screen. equals, hashCode and toString work by value over all eight
 * floats.
 */
package io.dcloud.uniappxv;

public final class PointerBridgePayload {
    public final float x;
    public final float y;
    public final float clientX;
    public final float clientY;
    public final float pageX;
    public final float pageY;
    public final float screenX;
    public final float screenY;

    /**
     * Stores each value as given and converts nothing between spaces, so callers must supply every
     * pair already in its own space.
     */
    public PointerBridgePayload(float x, float y, float clientX, float clientY, float pageX, float pageY, float screenX, float screenY) {
        this.x = x;
        this.y = y;
        this.clientX = clientX;
        this.clientY = clientY;
        this.pageX = pageX;
        this.pageY = pageY;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PointerBridgePayload)) {
            return false;
        }
        PointerBridgePayload pointerBridgePayload = (PointerBridgePayload) other;
        // Float.compare makes NaN equal to NaN and separates 0.0f from -0.0f. This matches
        // Float.hashCode, so equal payloads hash alike.
        return Float.compare(this.x, pointerBridgePayload.x) == 0 && Float.compare(this.y, pointerBridgePayload.y) == 0 && Float.compare(this.clientX, pointerBridgePayload.clientX) == 0 && Float.compare(this.clientY, pointerBridgePayload.clientY) == 0 && Float.compare(this.pageX, pointerBridgePayload.pageX) == 0 && Float.compare(this.pageY, pointerBridgePayload.pageY) == 0 && Float.compare(this.screenX, pointerBridgePayload.screenX) == 0 && Float.compare(this.screenY, pointerBridgePayload.screenY) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing follows the field order used by equals. It takes x's hash times 31, folds the
        // six middle fields through FloatHashCombiner, then adds screenY's hash last.
        int hash = Float.hashCode(this.x) * 31;
        int hash1 = FloatHashCombiner.combine(this.y, hash, 31);
        int hash2 = FloatHashCombiner.combine(this.clientX, hash1, 31);
        int hash3 = FloatHashCombiner.combine(this.clientY, hash2, 31);
        int hash4 = FloatHashCombiner.combine(this.pageX, hash3, 31);
        int hash5 = FloatHashCombiner.combine(this.pageY, hash4, 31);
        int hash6 = FloatHashCombiner.combine(this.screenX, hash5, 31);
        return Float.hashCode(this.screenY) + hash6;
    }

    @Override
    public String toString() {
        return "PointerBridgePayload(x=" + this.x + "" + this.y + ", clientX=" + this.clientX + ", clientY=" + this.clientY + ", pageX=" + this.pageX + ", pageY=" + this.pageY + ", screenX=" + this.screenX + ", screenY=" + this.screenY + ')';
    }
}
