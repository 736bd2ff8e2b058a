/*
 * Deferred toast that shows its text only if its request code is still current when it finally
 * runs.
 */
package io.dcloud.uniappxv;

import android.content.Context;

public final class ToastRunnable implements Runnable {
   public final int requestCode;
   public final Context context;
   public final String text;

   public ToastRunnable(int requestCode, Context context, String text) {
      this.requestCode = requestCode;
      this.context = context;
      this.text = text;
   }

   @Override
   public final void run() {
      // Repeated here because the state can change between posting and running.
      if (!SharedState.isCurrent(this.requestCode)) {
         return;
      }

      RemoteDialogHelper.showToast(this.context, this.text);
   }
}
