// Stand-in for CameraX's ProcessCameraProvider: binds use cases to the Camera2 camera (from CameraManager)
// whose lens faces the selector's way. It opens no camera: frames come only from whoever calls the analyzer.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    public final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider(context.getApplicationContext());
        }
        return Futures.immediateFuture(instance);
    }

    /**
     * This stub ignores the lifecycle owner and makes no main-thread check, unlike CameraX, which
     * ties the binding to that lifecycle and throws when called off the main thread.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == cameraSelector.lensFacing) {
                    Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    boundUseCases.addAll(Arrays.asList(useCases));
                    for (UseCase useCase : useCases) {
                        if (useCase instanceof ImageCapture) ImageCapture.setBound((ImageCapture) useCase, true);
                    }
                    return new Camera(id, maxZoom != null ? maxZoom : 1f);
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
    }

    public void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            if (useCase instanceof ImageCapture) ImageCapture.setBound((ImageCapture) useCase, false);
        }
        boundUseCases.clear();
    }
}
