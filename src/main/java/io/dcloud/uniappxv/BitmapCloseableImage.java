/*
 * Wraps a Bitmap as a Fresco closeable image. Size queries read the bitmap, getImageInfo returns
 * the object itself, and close recycles the bitmap the first time it runs.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.image.BaseCloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;

public final class BitmapCloseableImage extends BaseCloseableImage {
  public final Bitmap bitmap;
  public boolean closed;

  public BitmapCloseableImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  @Override
  public void close() {
    // The closed flag makes repeated close calls do nothing, and the recycled check skips a bitmap
    // that was already recycled elsewhere.
    if (!this.closed) {
      Bitmap bitmap = this.bitmap;
      if (!bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
    this.closed = true;
  }

  @Override
  public int getHeight() {
    return this.bitmap.getHeight();
  }

  @Override
  public ImageInfo getImageInfo() {
    return this;
  }

  @Override
  public int getSizeInBytes() {
    return this.bitmap.getByteCount();
  }

  @Override
  public int getWidth() {
    return this.bitmap.getWidth();
  }

  @Override
  public boolean isClosed() {
    return this.closed;
  }
}
