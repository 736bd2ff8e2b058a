/*
 * Reports whether the device runs API level 29, Android 10, or later.
 */
package io.dcloud.uniappxv;

import android.os.Build;

public abstract class VersionUtils {
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }
}
