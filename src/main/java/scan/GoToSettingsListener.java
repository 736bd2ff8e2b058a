/*
 * Opens the system's details screen for this app when a dialog button is pressed, naming the app
 * by the activity's own package name.
 */
package scan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到应用设置页的 Dialog 点击监听器。
 */
public final class GoToSettingsListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public GoToSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The details screen needs a "package:" URI naming the app; without that data the settings
        // app has no app to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
