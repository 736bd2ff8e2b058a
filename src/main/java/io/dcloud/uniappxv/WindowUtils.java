/*
 * Makes the window draw edge to edge behind transparent status and navigation bars.
 */
package io.dcloud.uniappxv;

import android.os.Build;
import android.view.Window;

public abstract class WindowUtils {
    public static final void setTransparentStatusBar(Window window) {
        int uiVisibility = window.getDecorView().getSystemUiVisibility();
        // 1792 = LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
        window.getDecorView().setSystemUiVisibility(uiVisibility | 1792);
        // Integer.MIN_VALUE is the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS bit, which the bar colors set
        // below depend on.
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(0);
        int currentapiVersion = Build.VERSION.SDK_INT;
        window.setNavigationBarColor(0);
        // These two settings exist only from API 29 and API 28, hence the version checks.
        if (currentapiVersion >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        if (currentapiVersion >= 28) {
            // Mode 1 is the short-edges mode, letting content extend into the display cutout.
            window.getAttributes().layoutInDisplayCutoutMode = 1;
        }
    }
}
