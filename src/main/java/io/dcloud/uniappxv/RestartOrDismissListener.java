/*
 * Dialog button handler that either terminates the app's own process or just dismisses the dialog,
 * as chosen at construction.
 */
package io.dcloud.uniappxv;

import android.content.DialogInterface;
import android.os.Process;

public final class RestartOrDismissListener implements DialogInterface.OnClickListener {
   public final boolean restartApp;

   public RestartOrDismissListener(boolean restartApp) {
      this.restartApp = restartApp;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (this.restartApp) {
         Process.killProcess(Process.myPid());
      } else {
         dialog.dismiss();
      }
   }
}
