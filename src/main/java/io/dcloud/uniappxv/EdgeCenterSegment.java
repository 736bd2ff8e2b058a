/*
 * Immutable value that holds a segment's start point, its x and y deltas and a length. It
 * compares, hashes and prints by value.
 */
package io.dcloud.uniappxv;

public final class EdgeCenterSegment {
    public final float startX;
    public final float startY;
    public final float deltaX;
    public final float deltaY;
    public final float length;

    public EdgeCenterSegment(float startX, float startY, float deltaX, float deltaY, float length) {
        this.startX = startX;
        this.startY = startY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.length = length;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EdgeCenterSegment)) {
            return false;
        }
        EdgeCenterSegment edgeCenterSegment = (EdgeCenterSegment) other;
        // Float.compare treats NaN as equal to NaN and keeps 0.0f apart from -0.0f. This matches
        // Float.hashCode, so equal segments hash alike.
        return Float.compare(this.startX, edgeCenterSegment.startX) == 0 && Float.compare(this.startY, edgeCenterSegment.startY) == 0 && Float.compare(this.deltaX, edgeCenterSegment.deltaX) == 0 && Float.compare(this.deltaY, edgeCenterSegment.deltaY) == 0 && Float.compare(this.length, edgeCenterSegment.length) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing follows the field order used by equals. It starts from startX's hash times 31,
        // passes the running hash through HashUtils.combineHash for the three middle fields, then
        // adds length's hash without a further multiply.
        int hash = Float.hashCode(this.startX) * 31;
        int hash1 = HashUtils.combineHash(this.startY, hash, 31);
        int hash2 = HashUtils.combineHash(this.deltaX, hash1, 31);
        int hash3 = HashUtils.combineHash(this.deltaY, hash2, 31);
        return Float.hashCode(this.length) + hash3;
    }

    @Override
    public String toString() {
        return "EdgeCenterSegment(startX=" + this.startX + ", startY=" + this.startY + ", deltaX=" + this.deltaX + ", deltaY=" + this.deltaY + ", length=" + this.length + ')';
    }
}
