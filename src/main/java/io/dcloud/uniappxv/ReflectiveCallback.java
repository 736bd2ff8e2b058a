/*
 * Delivers image-load outcomes to any target object by looking up a public onBitmapReady(Bitmap)
 * or onLoadFailed(String) on targetClass through reflection at each call.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import kotlin.Result;
import kotlin.ResultKt;

public final class ReflectiveCallback {
  public final Object target;
  public final Class<?> targetClass;

  public ReflectiveCallback(Object target, Class<?> targetClass) {
    this.target = target;
    this.targetClass = targetClass;
  }

  public void notifyBitmapReady(@NonNull Bitmap bitmap) {
    try {
      // A missing method or an exception inside onBitmapReady is routed to onLoadFailed;
      // String.valueOf turns a null message into the text null.
      this.targetClass.getMethod("onBitmapReady", Bitmap.class).invoke(this.target, bitmap);
    } catch (Throwable e) {
      notifyLoadFailed(String.valueOf(e.getMessage()));
    }
  }

  public void notifyLoadFailed(@NonNull String message) {
    try {
      Result.Companion companion = Result.Companion;
      this.targetClass.getMethod("onLoadFailed",
          String.class).invoke(this.target,
          message);
    } catch (Throwable e) {
      // Failures of onLoadFailed itself are caught here, so neither method throws to its caller.
      Result.Companion companion = Result.Companion;
      ResultKt.createFailure(e);
    }
  }
}
