/*
 * Fresco scale type that scales the child by a fixed factor and places it inside the parent rect
 * according to fractional focus fields. A focus of 0 aligns the child to the left or top edge, 1
 * aligns it to the right or bottom edge, and 0.5 centres it.
 */
package io.dcloud.uniappxv;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.facebook.drawee.drawable.ScalingUtils;

public final class FocusScaleType implements ScalingUtils.ScaleType {
   public final float focusX;
   public final float focusY;
   public final float scale;

   public FocusScaleType(float focusX, float focusY, float scale) {
      this.focusX = focusX;
      this.focusY = focusY;
      this.scale = scale;
   }

   @Override
   public final Matrix getTransform(Matrix outTransform, Rect parentRect, int childWidth, int childHeight, float focusX, float focusY) {
      float dx = (float)parentRect.left + ((float)parentRect.width() - (float)childWidth * this.scale) * this.focusX;
      float dy = (float)parentRect.top + ((float)parentRect.height() - (float)childHeight * this.scale) * this.focusY;
      // Scaling is set before postTranslate, so dx and dy apply in parent coordinates and are not
      // scaled.
      outTransform.setScale(this.scale, this.scale);
      outTransform.postTranslate(dx, dy);
      return outTransform;
   }
}
