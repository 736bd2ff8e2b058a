/*
 * Value type for a rich-text line height that is either an absolute value or a multiplier, as
 * shown by isMultiplier. Equality, hashing and text all cover both fields.
 */
package io.dcloud.uniappxv;

public final class RichTextLineHeight {
   public final float value;
   public final boolean isMultiplier;

   public RichTextLineHeight(float value, boolean isMultiplier) {
      super();
      this.value = value;
      this.isMultiplier = isMultiplier;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RichTextLineHeight)) {
         return false;
      } else if (Float.compare(this.value, ((RichTextLineHeight)other).value) != 0) {
         return false;
      } else {
         return this.isMultiplier == ((RichTextLineHeight)other).isMultiplier;
      }
   }

   @Override
   public final int hashCode() {
      return Float.hashCode(this.value) * 31 + Boolean.hashCode(this.isMultiplier);
   }

   @Override
   public final String toString() {
      return "RichTextLineHeight(value=" + this.value + ", isMultiplier=" + this.isMultiplier + ")";
   }
}
