/*
 * A mutable holder for a transform: translation, scale, a plain rotation plus three rotation axes,
 * and skew. equals, hashCode and toString cover all ten fields in the same order.
 */
package io.dcloud.uniappxv;

public final class UniTransformSpec {
   /**
    * The fields are public and mutable, so changing one after an instance is stored in a
    * hash-based collection changes its hash and its equality.
    */
   public float translateX;
   public float translateY;
   public float scaleX;
   public float scaleY;
   public float rotation;
   public float rotationX;
   public float rotationY;
   public float rotationZ;
   public float skewX;
   public float skewY;

   public UniTransformSpec(float translateX, float translateY, float scaleX, float scaleY, float rotation, float rotationX, float rotationY, float rotationZ, float skewX, float skewY) {
      this.translateX = translateX;
      this.translateY = translateY;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.rotation = rotation;
      this.rotationX = rotationX;
      this.rotationY = rotationY;
      this.rotationZ = rotationZ;
      this.skewX = skewX;
      this.skewY = skewY;
   }

   public UniTransformSpec() {
      // The identity transform: only the two scales differ from zero.
      this(0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof UniTransformSpec)) {
         return false;
      } else {
         UniTransformSpec that = (UniTransformSpec)other;
         // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
         if (Float.compare(this.translateX, that.translateX) != 0) {
            return false;
         } else if (Float.compare(this.translateY, that.translateY) != 0) {
            return false;
         } else if (Float.compare(this.scaleX, that.scaleX) != 0) {
            return false;
         } else if (Float.compare(this.scaleY, that.scaleY) != 0) {
            return false;
         } else if (Float.compare(this.rotation, that.rotation) != 0) {
            return false;
         } else if (Float.compare(this.rotationX, that.rotationX) != 0) {
            return false;
         } else if (Float.compare(this.rotationY, that.rotationY) != 0) {
            return false;
         } else if (Float.compare(this.rotationZ, that.rotationZ) != 0) {
            return false;
         } else if (Float.compare(this.skewX, that.skewX) != 0) {
            return false;
         } else {
            return Float.compare(this.skewY, that.skewY) == 0;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Each step adds the next field's hash and multiplies by 31 through HashUtils.combineHash,
      // wrapping on overflow; the last field is added without a multiply. Float.hashCode(0f) is 0,
      // so a zero field adds nothing at its own step.
      int result = Float.hashCode(this.translateX) * 31;
      result = HashUtils.combineHash(this.translateY, result, 31);
      result = HashUtils.combineHash(this.scaleX, result, 31);
      result = HashUtils.combineHash(this.scaleY, result, 31);
      result = HashUtils.combineHash(this.rotation, result, 31);
      result = HashUtils.combineHash(this.rotationX, result, 31);
      result = HashUtils.combineHash(this.rotationY, result, 31);
      result = HashUtils.combineHash(this.rotationZ, result, 31);
      result = HashUtils.combineHash(this.skewX, result, 31);
      return Float.hashCode(this.skewY) + result;
   }

   @Override
   public final String toString() {
      return "UniTransformSpec(translateX=" + this.translateX + ", translateY=" + this.translateY + ", scaleX=" + this.scaleX + ", scaleY=" + this.scaleY + ", rotation=" + this.rotation + ", rotationX=" + this.rotationX + ", rotationY=" + this.rotationY + ", rotationZ=" + this.rotationZ + ", skewX=" + this.skewX + ", skewY=" + this.skewY + ')';
   }
}
