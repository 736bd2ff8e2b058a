/*
 * Draws an AndroidSVG document as a drawable. Each bounds change renders the SVG into a Picture at
 * the new size. draw clips to the bounds, applies alpha below 255 through a layer, and scales the
 * picture from the document size to the bounds. Intrinsic size comes from the document width and
 * height, or from the view box when those are not positive.
 */
package io.dcloud.uniappxv;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class SvgPictureDrawable extends PictureDrawable {
  public int alpha;
  public final float documentHeight;
  public final float documentWidth;
  public Picture recordedPicture;
  public final SVG svg;

  public SvgPictureDrawable(SVG svg) {
    super(null);
    svg.getClass();
    this.svg = svg;
    this.documentWidth = svg.getDocumentWidth();
    this.documentHeight = svg.getDocumentHeight();
    this.alpha = 255;
    // When either dimension is reported as -1, both are set to 100% so the SVG fills the size it
    // is rendered at; the stored fields keep -1.
    if (this.documentWidth == -1.0f || this.documentHeight == -1.0f) {
      try {
        svg.setDocumentWidth("100%");
        svg.setDocumentHeight("100%");
      } catch (SVGParseException unused) {
      }
    }
  }

  @Override
  public void draw(Canvas canvas) {
    int i;
    canvas.getClass();
    Picture picture = this.recordedPicture;
    // Nothing is drawn until onBoundsChange has rendered a picture.
    if (picture == null) {
      return;
    }
    Rect bounds = getBounds();
    bounds.getClass();
    canvas.save();
    canvas.clipRect(bounds);
    if (this.alpha < 255) {
      i =
          canvas.saveLayerAlpha(
              bounds.left, bounds.top, bounds.right, bounds.bottom, this.alpha);
    } else {
      // -1 marks that no layer was saved, so only the outer save is restored.
      i = -1;
    }
    canvas.translate(bounds.left, bounds.top);
    // Maps document units to the bounds; for example, a 24x24 document in 48x48 bounds draws at
    // scale 2. Without a positive document size the picture is drawn unscaled.
    if (this.documentWidth > 0.0f && this.documentHeight > 0.0f) {
      canvas.scale(
          bounds.width() / this.documentWidth, bounds.height() / this.documentHeight);
    }
    canvas.drawPicture(picture);
    if (i >= 0) {
      canvas.restoreToCount(i);
    }
    canvas.restore();
  }

  @Override
  public int getIntrinsicHeight() {
    float documentHeight;
    float f = this.documentHeight;
    if (f > 0.0f) {
      documentHeight = (float) Math.ceil(f);
    } else {
      RectF documentViewBox = this.svg.getDocumentViewBox();
      // With no view box either, the result is -1.
      documentHeight = (float) Math.ceil(documentViewBox != null ? documentViewBox.height() : -1.0f);
    }
    return (int) documentHeight;
  }

  @Override
  public int getIntrinsicWidth() {
    float documentWidth;
    float f = this.documentWidth;
    if (f > 0.0f) {
      documentWidth = (float) Math.ceil(f);
    } else {
      RectF documentViewBox = this.svg.getDocumentViewBox();
      documentWidth = (float) Math.ceil(documentViewBox != null ? documentViewBox.width() : -1.0f);
    }
    return (int) documentWidth;
  }

  @Override
  public void onBoundsChange(Rect rect) {
    rect.getClass();
    super.onBoundsChange(rect);
    // Re-renders the picture at each new bounds size, so draw uses a picture matching the current
    // bounds.
    this.recordedPicture = this.svg.renderToPicture(rect.width(), rect.height());
  }

  @Override
  public void setAlpha(int i) {
    // Kept in a field because draw applies alpha itself through a layer.
    this.alpha = i;
    super.setAlpha(i);
  }
}
