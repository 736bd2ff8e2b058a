/*
 * Plugs into the image pipeline's drawable creation to turn decoded animated images into
 * AnimatedDrawable instances. supportsImageType screens candidates down to CloseableAnimatedImage
 * values that still carry an inner AnimatedImage. createDrawable then unwraps the image result and
 * wraps it, answering null for anything else.
 */
package io.dcloud.uniappxv;

import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.drawable.DrawableFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;

import kotlin.text.StringsKt;

public final class AnimatedDrawableFactory implements DrawableFactory {
   @Override
   public final Drawable createDrawable(CloseableImage image) {
      CloseableAnimatedImage animatedImage;
      // Non-animated images fall through to null here, so the method answers null rather than
      // failing on a cast.
      if (image instanceof CloseableAnimatedImage) {
         animatedImage = (CloseableAnimatedImage) image;
      } else {
         animatedImage = null;
      }

      if (animatedImage == null) {
         return null;
      }

      AnimatedImageResult imageResult = animatedImage.getImageResult();
      // An animated image without a result has nothing to animate, so no drawable is built.
      if (imageResult == null) {
         return null;
      }

      return new AnimatedDrawable(imageResult);
   }

   @Override
   public final boolean supportsImageType(CloseableImage image) {
      CloseableAnimatedImage animatedImage;
      if (image instanceof CloseableAnimatedImage) {
         animatedImage = (CloseableAnimatedImage) image;
      } else {
         animatedImage = null;
      }

      // Only animated images that still hold an inner image are examined further; everything else
      // is reported unsupported.
      if (animatedImage != null) {
         AnimatedImage innerImage = animatedImage.getImage();
         if (innerImage != null) {
            return StringsKt.contains(innerImage.getClass().getName(), "", true);
         }
      }

      return false;
   }
}
