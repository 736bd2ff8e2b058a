/*
 * Dialog click listener that does nothing when a button is pressed.
 */
package app.scan;

import android.content.DialogInterface;

/**
 * 空 Dialog 点击监听器。
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
