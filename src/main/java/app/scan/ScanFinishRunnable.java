/*
 * Releases the active camera stack, turns off the torch and finishes ScanActivity; it is posted to
 * the UI thread. Failures while releasing are ignored so finish() is always reached.
 */
package app.scan;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.xt.ocr.sdk.ui.ScanActivity;

import app.camera.CameraScanner;
import app.camera.Camera2Controller;

/**
 * 关闭相机 Runnable 工具类。
 */
public final class ScanFinishRunnable implements Runnable {

    public final ScanActivity activity;

    public ScanFinishRunnable(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.getClass();
        if (ScanActivity.isModelUnsupported()) {
            CameraScanner helper = activity.cameraHelper;
            helper.getClass();
            try {
                // Drops the helper's references to the preview and lifecycle owner before
                // unbinding.
                helper.previewView = null;
                helper.lifecycleOwner = null;
                // get() waits for the provider future; any exception from it or from unbindAll is
                // swallowed.
                if (helper.cameraProviderFuture != null) {
                    ((ProcessCameraProvider) helper.cameraProviderFuture.get()).unbindAll();
                }
            } catch (Exception e) {
                // 忽略释放相机时的异常
            }
            if (activity.cameraHelper.camera != null) {
                activity.cameraHelper.camera.getCameraControl().enableTorch(false);
            }
        } else {
            Camera2Controller controller = activity.scanController;
            controller.getClass();
            try {
                // Exceptions are ignored so the torch call and finish() still run.
                controller.closeCamera();
            } catch (Exception e) {
                // 忽略关闭相机时的异常
            }
            activity.scanController.turnOffTorch();
        }
        // Runs on both paths, after the camera is released.
        activity.finish();
    }
}
