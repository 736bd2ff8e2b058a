package io.dcloud.uniappxv;

public final class UniNativeLayout {
    public int left;
    public int top;
    public final int width;
    public final int height;

    public UniNativeLayout(int i, int i2, int i3, int i4) {
        this.left = i;
        this.top = i2;
        this.width = i3;
        this.height = i4;
    }

    // Each set bit of the mask takes the corresponding value from the given layout instead of the argument
    public static UniNativeLayout copy$default(UniNativeLayout uniNativeLayout, int i, int i2, int i3, int i4, int i5) {
        if ((i5 & 1) != 0) {
            i = uniNativeLayout.left;
        }
        if ((i5 & 2) != 0) {
            i2 = uniNativeLayout.top;
        }
        if ((i5 & 4) != 0) {
            i3 = uniNativeLayout.width;
        }
        if ((i5 & 8) != 0) {
            i4 = uniNativeLayout.height;
        }
        uniNativeLayout.getClass();
        return new UniNativeLayout(i, i2, i3, i4);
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
        return this.left == uniNativeLayout.left && this.top == uniNativeLayout.top && this.width == uniNativeLayout.width && this.height == uniNativeLayout.height;
    }

    @Override
    public int hashCode() {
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
