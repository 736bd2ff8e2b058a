/*
 * Picks an image size for OCR from the screen's pixel size: a 9:16 frame (or 16:9 in landscape) no
 * wider than the screen, capped at 1080 on the short side. Screens wider than a 0.62 aspect ratio
 * get the fixed 1080x1920 or 1920x1080 size.
 */
package app.camera;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

/**
 * 目标分辨率计算工具类。
 */
public final class TargetSizeCalculator {
    /**
     * 根据屏幕分辨率计算适合的 OCR 图像尺寸。
     *
     * @param context Activity 上下文，用于获取屏幕分辨率
     * @return targetSize
     */
    public static Size computeTargetSize(Context context) {
        final Size targetSize;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int pixelsWidth = displayMetrics.widthPixels;
        int pixelsHeight = displayMetrics.heightPixels;
        Log.i("======", String.format("---1displayMetrics:%d x %d", pixelsWidth, pixelsHeight));

        // Portrait when width is smaller than height; a square screen falls into the landscape
        // branch.
        if (pixelsWidth < pixelsHeight) {
            int targetW = Math.min(pixelsWidth, 1080);
            // Example: a 1200x1600 screen gives 0.75, above 0.62, so the result is 1080x1920; a
            // 720x1280 screen gives 0.5625, so it becomes 720 wide.
            if ((float) pixelsWidth / pixelsHeight > 0.62) {
                // 宽屏
                targetSize = new Size(1080, 1920);
            } else {
                // Height is width scaled to 16:9 and truncated to int, e.g. 720 / 9 * 16 = 1280.
                int targetH = (int) (targetW / 9f * 16);
                targetSize = new Size(targetW, targetH);
            }
        } else {
            int targetH = Math.min(pixelsHeight, 1080);
            if ((float) pixelsHeight / pixelsWidth > 0.62) {
                // 宽屏
                targetSize = new Size(1920, 1080);
            } else {
                int targetW = (int) (targetH / 9f * 16);
                targetSize = new Size(targetW, targetH);
            }
        }
        Log.i("======", "mTargetSize:" + targetSize.getWidth() + "," + targetSize.getHeight());
        return targetSize;
    }

    /**
     * 屏幕分辨率（像素）。
     */
    public static Size getDisplaySize(Context context) {
        // Returns raw display pixels, with no orientation or ratio adjustment.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
