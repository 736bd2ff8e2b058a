/*
 * An immutable triple of a found flag, an index and a real count, compared field by field in
 * equals and printed by toString.
 */
package io.dcloud.uniappxv;

public final class RealIndexSearchResult {
   public final boolean found;
   public final int index;
   public final int realCount;

   public RealIndexSearchResult(boolean found, int index, int realCount) {
      this.found = found;
      this.index = index;
      this.realCount = realCount;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RealIndexSearchResult)) {
         return false;
      } else {
         RealIndexSearchResult that = (RealIndexSearchResult)other;
         if (this.found != that.found) {
            return false;
         } else if (this.index != that.index) {
            return false;
         } else {
            return this.realCount == that.realCount;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash starts from found times 31, folds in index through HashCombiner with multiplier
      // 31, and adds realCount's hash last without a further multiply.
      int result = Boolean.hashCode(this.found) * 31;
      result = HashCombiner.combine(this.index, result, 31);
      return Integer.hashCode(this.realCount) + result;
   }

   @Override
   public final String toString() {
      return "RealIndexSearchResult(found=" + this.found + ", index=" + this.index + ", realCount=" + this.realCount + ')';
   }
}
