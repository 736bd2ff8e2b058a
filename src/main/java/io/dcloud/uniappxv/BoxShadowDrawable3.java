/*
 * Draws a box shadow by rendering it once into a reduced-size offscreen bitmap and stretching that
 * bitmap over the canvas on each draw. drawShadowWithRadii stores the shadow, corner radii and
 * element size and marks the cache dirty, and onBoundsChange also marks it dirty. draw rebuilds
 * the bitmap only while dirty and otherwise reuses it, while drawShadow releases the cached
 * bitmap.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import io.dcloud.uniappxv.runtime.UniNativeBoxShadow;

import kotlin.ranges.RangesKt;

public final class BoxShadowDrawable3 extends BoxShadowDrawable2 {
   /**
    * Reused path for the rounded shadow shape, reset before every rebuild.
    */
   public final Path shadowPath = new Path();
   /**
    * Reused path for the element's own rounded area, which is cut out of the shadow.
    */
   public final Path clipPath = new Path();
   /**
    * The element rectangle moved by the offset and grown by the spread.
    */
   public final RectF shadowBounds = new RectF();
   /**
    * shadowBounds grown by the blur radius so the blur fringe fits; it is also where the bitmap is
    * placed when drawn.
    */
   public final RectF paddedBounds = new RectF();
   /**
    * Starts true so the first draw builds the bitmap.
    */
   public boolean dirty = true;
   /**
    * The CLEAR transfer mode makes drawing with this paint erase pixels instead of painting them.
    */
   public final Paint clearPaint;
   public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   /**
    * Cached offscreen shadow; null when there is nothing to draw or allocation failed.
    */
   public Bitmap blurBitmap;

   public BoxShadowDrawable3() {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      this.clearPaint = paint;
   }

   @Override
   public final void drawShadowWithRadii(UniNativeBoxShadow shadow, float[] radii, int width, int height) {
      this.shadow = shadow;
      this.cornerRadii = radii;
      this.width = width;
      this.height = height;
      this.paint.setColor(shadow.getColor());
      this.invalidateSelf();
      // The bitmap is not rebuilt here; setting dirty defers that work to the next draw.
      this.dirty = true;
   }

   @Override
   public final void draw(Canvas canvas) {
      if (this.dirty) {
         // A shadow with no blur, no spread and no offset lies entirely under the element, so
         // nothing would remain visible after the cut-out.
         boolean noShadow = this.shadow.getBlurRadius() <= 0.0F && this.shadow.getSpreadRadius() == 0.0F
               && this.shadow.getOffsetX() == 0.0F && this.shadow.getOffsetY() == 0.0F;
         renderShadow: {
            if (!this.getBounds().isEmpty() && !noShadow) {
               this.shadowBounds.set(this.shadow.getPaddingLeft(), this.shadow.getPaddingTop(),
                     this.shadow.getPaddingLeft() + this.width, this.shadow.getPaddingTop() + this.height);
               this.shadowBounds.offset(this.shadow.getOffsetX(), this.shadow.getOffsetY());
               // Example: padding 10, width 100, offset 5 and spread 2 give (10,10,110,110), then
               // (15,15,115,115), then (13,13,117,117); a blur of 8 then makes paddedBounds
               // (5,5,125,125), and its width of 120 gives a 48-pixel bitmap.
               this.shadowBounds.inset(-this.shadow.getSpreadRadius(), -this.shadow.getSpreadRadius());
               this.paddedBounds.set(this.shadowBounds);
               this.paddedBounds.inset(-this.shadow.getBlurRadius(), -this.shadow.getBlurRadius());
               // the blurred shadow is rendered at 40% size and scaled back up when drawn
               int bitmapWidth = (int) (this.paddedBounds.width() * 0.4F);
               int bitmapHeight = (int) (this.paddedBounds.height() * 0.4F);
               // Truncation can produce a zero size, for example a padded width under 2.5. In that
               // case the cached bitmap is dropped instead of an empty one being allocated.
               if (bitmapWidth > 0 && bitmapHeight > 0) {
                  try {
                     Bitmap bitmap = this.blurBitmap;
                     // The previous bitmap is reused when its size still matches, so rebuilds at a
                     // stable size allocate nothing.
                     if (bitmap == null || bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight) {
                        if (bitmap != null) {
                           bitmap.recycle();
                        }

                        this.blurBitmap = null;
                        // ARGB_4444 uses half the memory of ARGB_8888, at the cost of colour
                        // precision.
                        this.blurBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
                     }
                  } catch (OutOfMemoryError error) {
                     System.gc();
                     Bitmap bitmap = this.blurBitmap;
                     if (bitmap != null) {
                        bitmap.recycle();
                     }

                     this.blurBitmap = null;
                     break renderShadow;
                  }

                  Bitmap bitmap = this.blurBitmap;
                  if (bitmap != null) {
                     // Wipes leftovers from a previous rebuild, since the bitmap may be reused.
                     bitmap.eraseColor(0);
                     Canvas blurCanvas = new Canvas(bitmap);
                     // Scaling then translating maps paddedBounds' top-left corner to the bitmap
                     // origin at 40% size, so shapes can be given in full-size coordinates.
                     blurCanvas.scale(0.4F, 0.4F);
                     blurCanvas.translate(-this.paddedBounds.left, -this.paddedBounds.top);
                     Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                     shadowPaint.setColor(this.shadow.getColor());
                     shadowPaint.setStyle(Paint.Style.FILL);
                     // Blur is applied only for a positive radius; otherwise the shadow edge stays
                     // sharp.
                     if (this.shadow.getBlurRadius() > 0.0F) {
                        shadowPaint.setMaskFilter(new BlurMaskFilter(
                              RangesKt.coerceAtLeast(this.shadow.getBlurRadius(), 0.1F), BlurMaskFilter.Blur.NORMAL));
                     }

                     this.shadowPath.reset();
                     this.shadowPath.addRoundRect(this.shadowBounds, this.cornerRadii, Path.Direction.CW);
                     blurCanvas.drawPath(this.shadowPath, shadowPaint);
                     // clear the element's own area out of the shadow
                     RectF contentBounds = new RectF(this.shadow.getPaddingLeft(), this.shadow.getPaddingTop(),
                           this.shadow.getPaddingLeft() + this.width, this.shadow.getPaddingTop() + this.height);
                     this.clipPath.reset();
                     this.clipPath.addRoundRect(contentBounds, this.cornerRadii, Path.Direction.CW);
                     // Erasing the element's rounded area leaves shadow pixels only outside it.
                     blurCanvas.drawPath(this.clipPath, this.clearPaint);
                  }
               } else {
                  Bitmap bitmap = this.blurBitmap;
                  if (bitmap != null) {
                     bitmap.recycle();
                  }

                  this.blurBitmap = null;
               }
            } else {
               // Empty bounds or an invisible shadow release the cache, so draw paints nothing.
               Bitmap bitmap = this.blurBitmap;
               if (bitmap != null) {
                  bitmap.recycle();
               }

               this.blurBitmap = null;
            }
         }

         this.dirty = false;
      }

      // Runs on every draw, dirty or not; a missing or recycled bitmap is skipped.
      Bitmap bitmap = this.blurBitmap;
      if (bitmap != null && !bitmap.isRecycled()) {
         canvas.save();
         canvas.translate(this.paddedBounds.left, this.paddedBounds.top);
         // 2.5 is the inverse of 0.4, so a 48-pixel bitmap covers 120 pixels again, matching
         // paddedBounds up to int truncation.
         canvas.scale(2.5F, 2.5F);
         canvas.drawBitmap(bitmap, 0.0F, 0.0F, this.bitmapPaint);
         canvas.restore();
      }
   }

   @Override
   public final void onBoundsChange(Rect bounds) {
      // Any bounds change invalidates the cached bitmap.
      super.onBoundsChange(bounds);
      this.dirty = true;
   }

   @Override
   public final void drawShadow() {
      // Frees the bitmap's memory now; draw skips a null bitmap.
      Bitmap bitmap = this.blurBitmap;
      if (bitmap != null) {
         bitmap.recycle();
      }

      this.blurBitmap = null;
   }
}
