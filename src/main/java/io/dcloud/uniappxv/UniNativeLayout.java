/*
 * Holds a node's position and size in integer units. left and top can change in place, while width
 * and height are fixed at construction. copy$default builds a copy whose fields come from a bit
 * mask, and equals, hashCode and toString work by value.
 */
package io.dcloud.uniappxv;

public final class UniNativeLayout {
    public int left;
    public int top;
    public final int width;
    public final int height;

    public UniNativeLayout(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    // Each set bit of the mask takes the corresponding value from the given layout instead of the argument
    public static UniNativeLayout copy$default(UniNativeLayout layout, int left, int top, int width, int height, int mask) {
        // For example, mask 5 (bits 1 and 4) takes left and width from the layout and top and
        // height from the arguments.
        if ((mask & 1) != 0) {
            left = layout.left;
        }
        if ((mask & 2) != 0) {
            top = layout.top;
        }
        if ((mask & 4) != 0) {
            width = layout.width;
        }
        if ((mask & 8) != 0) {
            height = layout.height;
        }
        // With mask 0 no field of layout is read, so this is where a null layout still fails.
        layout.getClass();
        return new UniNativeLayout(left, top, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UniNativeLayout)) {
            return false;
        }
        UniNativeLayout uniNativeLayout = (UniNativeLayout) obj;
        // left and top are mutable, so changing them on an instance held as a hash key changes its
        // equals and hashCode.
        return this.left == uniNativeLayout.left && this.top == uniNativeLayout.top && this.width == uniNativeLayout.width && this.height == uniNativeLayout.height;
    }

    @Override
    public int hashCode() {
        // Hashing follows the field order used by equals. It takes left's hash times 31, folds top
        // and width through HashCombiner, then adds height's hash last.
        int hash = Integer.hashCode(this.left) * 31;
        int hash1 = HashCombiner.combine(this.top, hash, 31);
        int hash2 = HashCombiner.combine(this.width, hash1, 31);
        return Integer.hashCode(this.height) + hash2;
    }

    @Override
    public String toString() {
        return "UniNativeLayout(left=" + this.left + ", top=" + this.top + ", width=" + this.width + ", height=" + this.height + ')';
    }
}
