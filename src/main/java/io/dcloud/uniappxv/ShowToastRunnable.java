/*
 * Shows a toast with a fixed context, text and duration when run, so that showing a toast can be
 * posted to another thread.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.widget.Toast;

public final class ShowToastRunnable implements Runnable {
    public final Context context;
    public final String message;
    public final int duration;

    public ShowToastRunnable(Context context, String text, int durationMs) {
        this.context = context;
        message = text;
        duration = durationMs;
    }

    @Override
    public void run() {
        // The duration goes unchanged to Toast.makeText. This must run on a thread with a Looper.
        Toast.makeText(context, message, duration).show();
    }
}
