// Stand-in for the native half of android.graphics.YuvImage (Robolectric has none): compressToJpeg turns NV21
// (full-range YCbCr) into ARGB and hands it to Bitmap's JPEG encoder.
package shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Android's own YuvImage also encodes YUY2 and throws IllegalArgumentException when the
        // rectangle lies outside the image; this stub returns false for every format except NV21
        // and has no rectangle check.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int w = rectangle.width(), h = rectangle.height();
        int chromaStart = strides[0] * real.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = rectangle.left + x, sy = rectangle.top + y;
                float luma = data[sy * strides[0] + sx] & 0xff;
                int c = chromaStart + (sy / 2) * strides[1] + (sx / 2) * 2;
                float v = (data[c] & 0xff) - 128f, u = (data[c + 1] & 0xff) - 128f;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
