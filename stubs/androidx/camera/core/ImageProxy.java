// Stand-in for CameraX's ImageProxy: one YUV_420_888 frame as a camera's analysis stream delivers it,
// made from a Bitmap: a Y plane, then U and V planes that are two views of one interleaved V/U buffer
// (pixel stride 2), so that Y + V + U read one after the other is NV21. Colours are full-range (JFIF) YCbCr.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Here ImageProxy is a class built from a Bitmap; in CameraX it is an interface whose frames only
 * the camera creates.
 */
public class ImageProxy implements AutoCloseable {

    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        PlaneProxy(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }

        public int getPixelStride() {
            return pixelStride;
        }
    }

    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private final ImageInfo imageInfo;

    /** A frame holding the bitmap's pixels; rotationDegrees is the turn that makes it upright. */
    public ImageProxy(Bitmap bitmap, int rotationDegrees) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] y = new byte[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            y[i] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
        }
        // chroma rows have the luma row stride (width), each 2x2 block averaged into one V,U pair
        int chromaRows = (height + 1) / 2;
        byte[] vu = new byte[width * chromaRows];
        for (int cy = 0; cy < chromaRows; cy++) {
            for (int cx = 0; cx < width / 2; cx++) {
                float r = 0, g = 0, b = 0;
                int n = 0;
                for (int dy = 0; dy < 2 && cy * 2 + dy < height; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = argb[(cy * 2 + dy) * width + cx * 2 + dx];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                vu[cy * width + cx * 2] = (byte) clamp(128 + 0.5f * r - 0.418688f * g - 0.081312f * b);
                vu[cy * width + cx * 2 + 1] = (byte) clamp(128 - 0.168736f * r - 0.331264f * g + 0.5f * b);
            }
        }
        planes = new PlaneProxy[]{
                new PlaneProxy(ByteBuffer.wrap(y), width, 1),
                new PlaneProxy(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                new PlaneProxy(ByteBuffer.wrap(vu), width, 2)
        };
        imageInfo = new ImageInfo(rotationDegrees);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    /** The frame as an ARGB bitmap (full-range YCbCr back to RGB). */
    public Bitmap toBitmap() {
        ByteBuffer yb = planes[0].getBuffer().duplicate(), vu = planes[2].getBuffer().duplicate();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yb.get(row * width + col) & 0xff;
                int c = (row / 2) * width + (col / 2) * 2;
                int v = c < vu.limit() ? (vu.get(c) & 0xff) - 128 : 0, u = c + 1 < vu.limit() ? (vu.get(c + 1) & 0xff) - 128 : 0;
                int r = clamp(y + 1.402f * v), g = clamp(y - 0.344136f * u - 0.714136f * v), b = clamp(y + 1.772f * u);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    /**
     * close() does nothing here and the planes stay readable; in CameraX, close returns the buffer
     * and the image must not be used afterwards.
     */
    @Override
    public void close() {
        // the frame holds no camera buffer to give back
    }
}
