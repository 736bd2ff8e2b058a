/*
 * Value type with no fields whose equality, hash and text describe fixed settings:
 * followSystemTheme false and algorithmicDarkeningAllowed true.
 */
package io.dcloud.uniappxv;

public final class RichTextThemeConfig {

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RichTextThemeConfig)) {
            return false;
        }
        // With no state, any two instances are equal.
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Constant hash: 1237 * 31 + 1231 = 39578, shared by every instance.
        return Boolean.hashCode(false) * 31 + Boolean.hashCode(true);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "RichTextThemeConfig(followSystemTheme=" + false + ", algorithmicDarkeningAllowed=" + true + ")";
    }
}
