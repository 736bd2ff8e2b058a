/*
 * Callback that ignores its code and data and returns whatever value its CallbackHost holds when
 * the callback fires.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.interfaces.ICallBack;

public final class CallbackAdapter2 implements ICallBack {
   public final CallbackHost holder;

   public CallbackAdapter2(CallbackHost holder) {
      this.holder = holder;
   }

   @Override
   public final Object onCallBack(int code, Object data) {
      return this.holder.callbackValue;
   }
}
