/*
 * Turns decoded images of type BitmapCloseableImage into plain BitmapDrawables for the Fresco
 * pipeline. supportsImageType guards the unchecked cast in createDrawable.
 */
package io.dcloud.uniappxv;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.drawable.DrawableFactory;
import com.facebook.imagepipeline.image.CloseableImage;

public final class BitmapDrawableFactory implements DrawableFactory {
    @Override
    public final boolean supportsImageType(CloseableImage image) {
        return image instanceof BitmapCloseableImage;
    }

    @Override
    public final Drawable createDrawable(CloseableImage image) {
        Bitmap bitmap = ((BitmapCloseableImage) image).bitmap;
        // System resources are used, so the drawable takes its density from the system display
        // metrics rather than from any app context.
        Resources resources = Resources.getSystem();
        return new BitmapDrawable(resources, bitmap);
    }
}
