/*
 * A Fresco drawable factory that claims only SvgCloseableImage instances and turns each into an
 * SvgPictureDrawable over its SVG document. createDrawable casts without checking, so
 * supportsImageType must have accepted the image first.
 */
package io.dcloud.uniappxv;

import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.drawable.DrawableFactory;
import com.facebook.imagepipeline.image.CloseableImage;

public final class SvgDrawableFactory implements DrawableFactory {
  @Override
  public final Drawable createDrawable(CloseableImage closeableImage) {
    closeableImage.getClass();
    return new SvgPictureDrawable(((SvgCloseableImage) closeableImage).svg);
  }

  @Override
  public final boolean supportsImageType(CloseableImage closeableImage) {
    closeableImage.getClass();
    return closeableImage instanceof SvgCloseableImage;
  }
}
