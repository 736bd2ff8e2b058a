/*
 * Immutable rectangle of four float edges with value equality. equals compares each edge with
 * Float.compare, and hashCode mixes the same edges in the same order.
 */
package io.dcloud.uniappxv;

public final class FloatRect {
   public final float left;
   public final float top;
   public final float right;
   public final float bottom;

   public FloatRect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   @Override
   public final String toString() {
      return "" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
   }

   @Override
   public final int hashCode() {
      // Left is multiplied by 31, top and right are folded in through HashUtils.combineHash, and
      // bottom is added last without a multiplier.
      int result = Float.hashCode(this.left) * 31;
      int withTop = HashUtils.combineHash(this.top, result, 31);
      int withRight = HashUtils.combineHash(this.right, withTop, 31);
      return Float.hashCode(this.bottom) + withRight;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FloatRect)) {
         return false;
      } else {
         FloatRect rect = (FloatRect) other;
         // Float.compare treats NaN as equal to itself and separates 0.0 from -0.0, unlike ==,
         // which keeps equals in line with Float.hashCode.
         if (Float.compare(this.left, rect.left) != 0) {
            return false;
         } else if (Float.compare(this.top, rect.top) != 0) {
            return false;
         } else if (Float.compare(this.right, rect.right) != 0) {
            return false;
         } else {
            return Float.compare(this.bottom, rect.bottom) == 0;
         }
      }
   }
}
