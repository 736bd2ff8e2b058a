/*
 * Returns ShadowDrawable on API level 31 and later and BoxShadowDrawable3 below it, both typed as
 * BoxShadowDrawable2.
 */
package io.dcloud.uniappxv;

import android.os.Build;

public abstract class PlatformAdapterFactory {
    public static BoxShadowDrawable2 create() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new ShadowDrawable();
        } else {
            return new BoxShadowDrawable3();
        }
    }
}
