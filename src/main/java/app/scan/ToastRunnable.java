/*
 * Shows the message as a short toast with the handler's activity as context. It must be run on the
 * UI thread, for example through runOnUiThread.
 */
package app.scan;

import android.widget.Toast;

/**
 * 显示 Toast Runnable。
 */
public final class ToastRunnable implements Runnable {

    public final ScanResultHandler handler;
    public final String message;

    public ToastRunnable(ScanResultHandler handler, String message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(handler.activity, message, Toast.LENGTH_SHORT).show();
    }
}
