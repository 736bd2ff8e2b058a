/*
 * Runnable that only deletes stale images through BitmapUtils, using the handler's activity as
 * context, so it can run off the UI thread.
 */
package app.scan;

import scan.support.BitmapUtils;

/**
 * 后台删除旧图片 Runnable 工具类。
 */
public final class ResultSaveRunnable implements Runnable {

    public final ScanResultHandler handler;

    public ResultSaveRunnable(ScanResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        BitmapUtils.deleteStaleImages(handler.activity);
    }
}
