/*
 * Sets up a CameraX preview and frame analysis on a PreviewView, with pinch zoom and tap-to-focus
 * driven by CameraTouchListener. The constructor wires the touch listener, then picks a preview
 * size by briefly binding a probe preview and scanning the camera's YUV output sizes, falling back
 * to TargetSizeCalculator. startCamera later binds preview plus ImageAnalysis asynchronously on
 * the main thread, adjusting that size per device, and stores the bound Camera and its
 * CameraControl. The public tap fields are shared state that the touch listener writes and reads,
 * while setScanConfig and setMaskView feed ScanAnalyzer and BeepVibrator.
 */
package app.camera;

import scan.view.ScanFrame;
import scan.engine.ScanAnalyzer;
import scan.support.BeepVibrator;
import scan.support.DeviceHelper;
import app.ocr.parser.BusinessLicenseParser;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * CameraX 相机管理器
 * 管理相机生命周期、预览、图像分析、焦点和缩放
 */
public final class CameraScanner {
    /**
     * Tap-detection state owned by CameraTouchListener: set on finger down, cleared once the
     * finger strays, and checked on finger up together with the down time and coordinates below.
     */
    public boolean tapPending;
    public long lastTouchTime;
    public float touchDownX;
    public float touchDownY;
    public ScanConfig scanConfig;
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public Camera camera;
    /**
     * Stays null until the constructor resolves it; the fallbacks in selectPreviewSize run only
     * while it is still null, and startCamera reads it without a null check.
     */
    public Size previewSize = null;
    public PreviewView previewView;
    public final Context context;
    public LifecycleOwner lifecycleOwner;
    public final BeepVibrator resultBridge;
    public final ScanAnalyzer frameAnalyzer;

    public CameraScanner(Context context, PreviewView previewView) {
        this.context = context;
        this.previewView = previewView;
        XtScannerLog.e(CameraScanner.class, "zoomtest initData ");
        // The context must also be a LifecycleOwner such as an activity, otherwise this cast
        // throws before any camera work starts; it serves both the probe bind and the real bind.
        this.lifecycleOwner = (LifecycleOwner) context;
        resultBridge = new BeepVibrator(context);
        frameAnalyzer = new ScanAnalyzer();
        frameAnalyzer.previewView = this.previewView;

        ScaleGestureDetector mSimpleOnScaleGestureListener = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the last callback, so multiplying it into
                // the current ratio compounds a pinch step by step, e.g. ratio 2.0 with factor 1.1
                // requests 2.2.
                float scaleFactor = detector.getScaleFactor();
                if (camera != null) {
                    float currentZoomRatio = camera.getCameraInfo().getZoomState().getValue()
                            .getZoomRatio();
                    zoom(currentZoomRatio * scaleFactor);
                }

                return true;
            }
        });

        View.OnTouchListener onTouchListener = new CameraTouchListener(this,
                mSimpleOnScaleGestureListener);
        this.previewView.setOnTouchListener(onTouchListener);

        // Probing failures are only logged so construction still succeeds; the null check below
        // then supplies the computed target size.
        try {
            selectPreviewSize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previewSize == null) {
            previewSize = TargetSizeCalculator.computeTargetSize(context);
        }

    }

    /** 将缩放比例限制在相机支持的范围内后应用 */
    private void zoom(float zoomRatio) {
        if (camera != null) {
            ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
            float maxZoomRatio = zoomState.getMaxZoomRatio();
            float minZoomRatio = zoomState.getMinZoomRatio();
            // Clamp into [min, max], e.g. a requested 12.0 with range 1.0 to 8.0 becomes 8.0, and
            // 0.5 becomes 1.0.
            float clamped = Math.max(Math.min(zoomRatio, maxZoomRatio), minZoomRatio);
            camera.getCameraControl().setZoomRatio(clamped);
        }
    }


    public void setMaskView(ScanFrame scanFrame) {
        this.frameAnalyzer.overlay = scanFrame;
        // The overlay must be assigned first because the callback registration goes through the
        // analyzer's overlay field; the overlay then reports to the analyzer's listener.
        this.frameAnalyzer.overlay.setScanAnalyserCallback(this.frameAnalyzer.listener);
    }

    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        this.frameAnalyzer.config = scanConfig;
        // scanConfig must be non-null, as its beep and vibrate flags are read straight away.
        resultBridge.setSoundEnabled(scanConfig.isShowBeep());
        resultBridge.setVibrateEnabled(scanConfig.isShowVibrate());
    }

    public BeepVibrator getResultBridge() {
        return resultBridge;
    }

    public void selectPreviewSize(Context context) throws CameraAccessException,
            InterruptedException, ExecutionException {
        // Lens facing 1 is CameraX's back lens; the preview is bound only so Camera2 can report
        // the camera id, and it is unbound at the end.
        CameraSelector cameraSelector = (new CameraSelector.Builder()).requireLensFacing(1).build();
        // get() blocks the calling thread until the provider is ready, so this probe runs
        // synchronously inside the constructor.
        ProcessCameraProvider cameraProvider = (ProcessCameraProvider) ProcessCameraProvider.getInstance(context).get();
        Preview preview = (new Preview.Builder())
                .build();
        Camera camera = cameraProvider.bindToLifecycle((LifecycleOwner) this.context, cameraSelector, preview);
        String cameraId = Camera2CameraInfo.from(camera.getCameraInfo()).getCameraId();
        CameraManager cameraManager = (CameraManager) context.getSystemService(
                Context.CAMERA_SERVICE);
        CameraCharacteristics cameraCharacteristics =
                cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = (StreamConfigurationMap) cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);

        // Prefer exactly 1920x1080 in either orientation, e.g. a list of 1280x720 then 1920x1080
        // stops at the second entry.
        for (Size size : outputSizes) {
            XtScannerLog.d(CameraScanner.class, "get size===1:" + size.getWidth() + "--"
                    + size.getHeight());
            if (size.getHeight() == 1080 && size.getWidth() == 1920) {
                previewSize = size;
                break;
            }

            if (size.getWidth() == 1080 && size.getHeight() == 1920) {
                previewSize = size;
                break;
            }
        }

        // Next, the first size 1080 high and wider than that, e.g. 2340x1080; after that, the
        // first 1080 wide and taller.
        if (previewSize == null) {
            for (Size size : outputSizes) {
                if (size.getHeight() == 1080 && size.getWidth() > 1080) {
                    previewSize = size;
                    break;
                }
            }
        }

        if (previewSize == null) {
            for (Size size : outputSizes) {
                if (size.getWidth() == 1080 && size.getHeight() > 1080) {
                    previewSize = size;
                    break;
                }
            }
        }

        if (previewSize == null) {
            previewSize = TargetSizeCalculator.computeTargetSize(context);
        }

        XtScannerLog.d(CameraScanner.class,
                "get size===1 mSize:" + previewSize.toString());
        // Release the probe bind so startCamera can bind its own use cases.
        cameraProvider.unbindAll();
    }

    public void startCamera() {
        XtScannerLog.d(CameraScanner.class,
                "get size===1 2 mSize:" + previewSize.toString());
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main executor once the provider future completes, so binding
        // happens after startCamera has returned.
        cameraProviderFuture.addListener(new Runnable() {
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    Preview preview = (new Preview.Builder()).build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    CameraSelector cameraSelector;
                    // A configured facing of 1 picks the front camera; no config or any other
                    // value picks the back camera.
                    if (scanConfig != null && scanConfig
                            .getCameraFacing() == 1) {
                        cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                    } else {
                        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    }

                    boolean isHonor = DeviceHelper.isHonorDevice();

                    // Non-Honor devices discard the probed size and use the computed target size;
                    // Honor devices keep the probed size and only swap its axes to match the
                    // target's orientation, e.g. target 1080x2400 with probed 1920x1080 gives
                    // 1080x1920.
                    if (!isHonor) {
                        previewSize = TargetSizeCalculator.computeTargetSize(context);
                    } else {
                        // 使预览尺寸的横竖方向与目标尺寸一致
                        Size targetSize = TargetSizeCalculator
                                .computeTargetSize(context);
                        if (targetSize.getWidth() > targetSize.getHeight()) {
                            if (previewSize.getWidth() <= previewSize
                                    .getHeight()) {
                                previewSize = new Size(previewSize
                                        .getHeight(), previewSize.getWidth());
                            }
                        } else if (previewSize.getWidth() > previewSize
                                .getHeight()) {
                            previewSize = new Size(previewSize
                                    .getHeight(), previewSize.getWidth());
                        }
                    }

                    XtScannerLog.d(getClass(),
                            "get size===1 3 mSize:" + previewSize.toString());
                    // Strategy 0 is CameraX's keep-only-latest backpressure, so frames arriving
                    // while the analyzer is busy are dropped except the newest; each startCamera
                    // call gives the analyzer a new single-thread executor.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setTargetResolution(previewSize).setBackpressureStrategy(0)
                            .build();
                    imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor(),
                            frameAnalyzer);
                    // Clears the previous bind so a repeated startCamera replaces its use cases;
                    // on the first call nothing is bound yet.
                    if (camera != null) {
                        cameraProviderFuture.get().unbindAll();
                    }


                    CameraScanner.this.camera = cameraProvider
                            .bindToLifecycle(lifecycleOwner, cameraSelector,
                                    imageAnalysis,
                                    preview);
                    CameraScanner.this.cameraControl = camera.getCameraControl();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, ContextCompat.getMainExecutor(context));

        // 重置解析计数与状态，以便重新开始
        BusinessLicenseParser.getInstance().clearToStart();
    }

    /**
     * Null until startCamera first binds successfully, then replaced on each rebind.
     */
    public CameraControl cameraControl;

}
