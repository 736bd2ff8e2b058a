/*
 * Animator evaluator that linearly interpolates two-element float arrays, reading a missing first
 * or second element as 0.
 */
package io.dcloud.uniappxv;

import android.animation.TypeEvaluator;

import kotlin.collections.ArraysKt;

public final class FloatArrayEvaluator implements TypeEvaluator {
   /**
    * Shared output buffer: every call overwrites and returns this same array, so a caller that
    * keeps a result must copy it.
    */
   public final float[] result = new float[2];

   @Override
   public final Object evaluate(float fraction, Object startValue, Object endValue) {
      float[] start = (float[]) startValue;
      float[] end = (float[]) endValue;
      Float startXValue = ArraysKt.getOrNull(start, 0);
      float startX;
      if (startXValue != null) {
         startX = startXValue;
      } else {
         startX = 0.0F;
      }

      Float startYValue = ArraysKt.getOrNull(start, 1);
      float startY;
      if (startYValue != null) {
         startY = startYValue;
      } else {
         startY = 0.0F;
      }

      Float endXValue = ArraysKt.getOrNull(end, 0);
      float endX;
      if (endXValue != null) {
         endX = endXValue;
      } else {
         endX = 0.0F;
      }

      Float endYValue = ArraysKt.getOrNull(end, 1);
      float endY;
      if (endYValue != null) {
         endY = endYValue;
      } else {
         endY = 0.0F;
      }

      // Example: fraction 0.25 from [0, 10] to [100, 20] gives [25, 12.5].
      this.result[0] = startX + fraction * (endX - startX);
      this.result[1] = startY + fraction * (endY - startY);
      return this.result;
   }
}
