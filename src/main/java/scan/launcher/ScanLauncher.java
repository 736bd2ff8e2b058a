/*
 * Opens ScanActivity with a scan configuration and routes its result to the callback through a
 * fragment-backed binder.
 */
package scan.launcher;

import app.ocr.result.ActivityResultBinder;
import app.ocr.result.ResultCallback;

import android.app.Activity;
import android.content.Intent;

import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.ui.ScanActivity;

public final class ScanLauncher {

    public static void launch(Activity launcher, ScanConfig scanConfig, ResultCallback callback) {
        // A null config is replaced by one built from a default builder.
        if (scanConfig == null){
            scanConfig = new ScanConfig.Builder().builder();
        }
        Intent intent = new Intent(launcher.getApplicationContext(), ScanActivity.class);
        intent.putExtra("INTENT_KEY_CONFIG_MODEL", scanConfig);
        ActivityResultBinder binder = new ActivityResultBinder(launcher);
        binder.fragment.startForResult(intent,callback);
        // Runs right after the launch, so this transition uses the config's open animation while
        // the launcher fades out.
        launcher.overridePendingTransition(scanConfig.getActivityOpenAnime(), android.R.anim.fade_out);
    }

}
