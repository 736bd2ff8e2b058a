/*
 * An immutable value pair of a line count and a needSync flag, with equality on both fields.
 */
package io.dcloud.uniappxv;

public final class PendingTextMaxLines {
   public final int value;
   public final boolean needSync;

   public PendingTextMaxLines(int value, boolean needSync) {
      this.value = value;
      this.needSync = needSync;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingTextMaxLines)) {
         return false;
      } else {
         PendingTextMaxLines that = (PendingTextMaxLines)other;
         if (this.value != that.value) {
            return false;
         } else {
            return this.needSync == that.needSync;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash is value times 31 plus Boolean.hashCode, which is 1231 for true and 1237 for
      // false; e.g. (3, true) gives 93 + 1231 = 1324.
      int result = Integer.hashCode(this.value);
      return result * 31 + Boolean.hashCode(this.needSync);
   }

   @Override
   public final String toString() {
      return "PendingTextMaxLines(value=" + this.value + ", needSync=" + this.needSync + ')';
   }
}
