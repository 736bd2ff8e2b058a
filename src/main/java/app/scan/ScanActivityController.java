/*
 * Carries ScanActivity's probe requests (album picking, torch and tap focus) to the camera stack
 * in use. When ScanActivity.isModelUnsupported() is true the CameraX helper (cameraHelper) is
 * used, otherwise the Camera2 scanController. Tap focus works only on the CameraX path and is
 * throttled through the static ScanActivity.lastStartTime, which all calls share and update under
 * the activity's lock.
 */
package app.scan;

import android.content.Intent;

import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.view.PreviewView;

import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.ui.ScanActivity;

import java.util.concurrent.TimeUnit;

import scan.callback.ScanProbe;

/**
 * ScanProbe 实现类。
 * 实现扫描探测器接口。
 */
public final class ScanActivityController implements ScanProbe {

    public final ScanActivity activity;

    public ScanActivityController(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void openAlbum() {
        XtScannerLog.d(ScanActivityController.class, "openAlbum");
        ScanActivity owner = activity;
        // Without storage permission only the permission request is made; the album is not opened,
        // so the user must trigger it again.
        if (owner.hasStoragePermission()) {
            owner.getClass();
            Intent intent = new Intent();
            intent.setAction("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            owner.startActivityForResult(intent, 10010);
        } else {
            owner.requestMissingPermissions();
        }
    }

    @Override
    public final void turnOnTorch() {
        // On the CameraX path a null camera means no camera is bound yet, and the request is
        // dropped silently.
        if (ScanActivity.isModelUnsupported()) {
            ScanActivity owner = activity;
            if (owner.cameraHelper.camera != null) {
                owner.cameraHelper.camera.getCameraControl()
                        .enableTorch(true);
            }
        } else {
            activity.scanController.turnOnTorch();
        }
    }

    @Override
    public final void turnOffTorch() {
        // Mirrors turnOnTorch, with the same choice of camera stack.
        if (ScanActivity.isModelUnsupported()) {
            ScanActivity owner = activity;
            if (owner.cameraHelper.camera != null) {
                owner.cameraHelper.camera.getCameraControl()
                        .enableTorch(false);
            }
        } else {
            activity.scanController.turnOffTorch();
        }
    }

    @Override
    public final void startFocusAt(int x, int y, boolean longPress, boolean longPressFb) {
        // Returns at once for a zero or negative coordinate, or when the Camera2 stack is in use.
        if (x <= 0 || y <= 0 || !ScanActivity.isModelUnsupported()) return;

        ScanActivity owner = activity;
        // Locking on the activity makes the check and update of lastStartTime atomic among
        // concurrent focus requests.
        synchronized (owner) {
            long focusedTime = ScanActivity.lastStartTime;
            XtScannerLog.d(owner.getClass(), "started focus " + "frameRect:" + "startFocusNow: x:" + x + " y:" + y + " focusedTime:" + focusedTime);

            CameraControl cameraControl = owner.cameraHelper.cameraControl;
            if (cameraControl == null) {
                XtScannerLog.d(owner.getClass(), "started focus:null1:");
                return;
            }
            PreviewView scanPreview = owner.previewView;
            if (scanPreview == null) {
                XtScannerLog.d(owner.getClass(), "started focus:null2:");
                return;
            }

            long now = System.currentTimeMillis();
            // Throttle: within 10 s of the last focus, a plain tap is dropped and a long press
            // passes only after 3 s. Example: last focus at 0 s; a tap at 5 s is dropped, a long
            // press at 2 s is dropped, a long press at 5 s goes ahead, and after 10 s anything
            // goes ahead.
            if (now - ScanActivity.lastStartTime < 10000L) {
                if (!longPress) {
                    XtScannerLog.d(owner.getClass(), "started focus:re 3:");
                    return;
                }
                long now2 = System.currentTimeMillis();
                if (now2 - ScanActivity.lastStartTime < 3000L) {
                    XtScannerLog.d(owner.getClass(), "started focus:re 4:");
                    return;
                }
            }

            XtScannerLog.d(owner.getClass(),
                    "started focus1:x:" + x + " y:" + y + " scanPreview w:" + owner.previewView.getWidth() + " h:" + owner.previewView.getHeight());

            // Cancels any running focus first so the new action replaces it.
            cameraControl.cancelFocusAndMetering();

            FocusMeteringAction action;
            // Long press with longPressFb uses two points 50 px left and right of the touch; a
            // long press without it uses two points 100 px above and below. Both cancel after 3 s.
            if (longPress) {
                if (longPressFb) {
                    MeteringPointFactory factory = owner.previewView.getMeteringPointFactory();
                    MeteringPoint point1 = factory.createPoint((float) (x - 50), (float) y);

                    MeteringPointFactory factory2 = owner.previewView.getMeteringPointFactory();
                    MeteringPoint point2 = factory2.createPoint((float) (x + 50), (float) y);

                    action = new FocusMeteringAction.Builder(point1)
                            .addPoint(point2)
                            .setAutoCancelDuration(3L, TimeUnit.SECONDS)
                            .build();
                } else {
                    MeteringPointFactory factory = owner.previewView.getMeteringPointFactory();
                    MeteringPoint point1 = factory.createPoint((float) x, (float) (y - 100));

                    MeteringPointFactory factory2 = owner.previewView.getMeteringPointFactory();
                    MeteringPoint point2 = factory2.createPoint((float) x, (float) (y + 100));

                    action = new FocusMeteringAction.Builder(point1)
                            .addPoint(point2)
                            .setAutoCancelDuration(3L, TimeUnit.SECONDS)
                            .build();
                }
            } else {
                // A plain tap meters the touch point and its diagonal neighbour (x+1, y+1) and
                // stays active for 10 s.
                MeteringPointFactory factory = owner.previewView.getMeteringPointFactory();
                MeteringPoint point1 = factory.createPoint((float) x, (float) y);

                MeteringPointFactory factory2 = owner.previewView.getMeteringPointFactory();
                MeteringPoint point2 = factory2.createPoint((float) (x + 1), (float) (y + 1));

                action = new FocusMeteringAction.Builder(point1)
                        .addPoint(point2)
                        .setAutoCancelDuration(10L, TimeUnit.SECONDS)
                        .build();
            }

            cameraControl.startFocusAndMetering(action);
            // Set only after a focus actually starts; early returns leave the throttle window
            // unchanged.
            ScanActivity.lastStartTime = System.currentTimeMillis();
        }
    }
}
