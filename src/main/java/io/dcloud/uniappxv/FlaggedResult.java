/*
 * Immutable pair of a finished flag and an untyped result value, both fixed at construction.
 */
package io.dcloud.uniappxv;

public final class FlaggedResult {
   public final boolean isFinished;
   public final Object value;

   public FlaggedResult(boolean isFinished, Object value) {
      super();
      this.isFinished = isFinished;
      this.value = value;
   }
}
