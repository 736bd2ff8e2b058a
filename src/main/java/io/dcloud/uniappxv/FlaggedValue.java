/*
 * Generic immutable pair of a boolean flag and a typed value, fixed at construction.
 */
package io.dcloud.uniappxv;

public final class FlaggedValue<T extends Object> {
   public final boolean flag;
   public final T value;

   public FlaggedValue(boolean flag, T value) {
      super();
      this.flag = flag;
      this.value = value;
   }
}
