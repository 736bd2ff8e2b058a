package io.dcloud.uniappxv;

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

  public void notifyLoadFailed(@NonNull String message) {
    try {
      Result.Companion companion = Result.Companion;
      Result.constructor_impl(this.targetClass.getMethod("onLoadFailed",
          String.class).invoke(this.target,
          message));
    } catch (Throwable e) {
      Result.Companion companion = Result.Companion;
      Result.constructor_impl(ResultKt.createFailure(e));
    }
  }
}
