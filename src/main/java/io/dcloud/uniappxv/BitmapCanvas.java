/*
 * A Canvas whose drawing goes straight into the Bitmap passed to its constructor.
 */
package io.dcloud.uniappxv;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapCanvas extends Canvas {
  public BitmapCanvas(Bitmap bitmap) {
    super(bitmap);
  }
}
