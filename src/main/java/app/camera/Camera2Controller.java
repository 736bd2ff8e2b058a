/*
 * Runs a camera scan loop that turns preview frames into OCR results. startPreview starts a
 * background handler thread and calls openCamera once the TextureView surface exists. openCamera
 * picks a lens and a preview size, and builds a two-image JPEG ImageReader whose frames go to
 * processImage on that thread. createPreviewSession then streams a repeating preview request to
 * both the screen surface and the reader. processImage decodes every other frame to an upright
 * bitmap, maps the on-screen scan frame into bitmap pixels, crops to it, runs OCR and passes the
 * text to a parser chosen by recognition type. The torch methods replace the repeating request,
 * and closeCamera tears everything down under the same semaphore openCamera takes.
 */
package app.camera;

import app.state.ScanFlags;

import app.ocr.parser.ForeignIdCardParser;
import app.ocr.parser.DrivingLicenseParser;
import app.ocr.parser.LicensePlateProcessor;
import app.ocr.parser.CardNameTable;
import app.ocr.parser.InvoiceProcessor;
import app.ocr.parser.VinParser;
import app.ocr.parser.MobilePhoneParser;
import app.ocr.parser.BankCardBins;
import app.ocr.parser.BicyclePlateParser;
import app.ocr.parser.FlightTicketParser;
import app.ocr.parser.BusinessLicenseParser;
import app.ocr.parser.CustomLicenseParser;
import scan.ocr.OcrPredictor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.ui.ScanActivity;
import com.xt.ocr.sdk.ui.ScanActivityHelper;
import com.xt.ocr.vision.OCRResult;
import scan.engine.ScanSession;
import scan.support.BeepVibrator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class Camera2Controller {

    /**
     * One permit: openCamera takes it before asking the system to open the device and gives it
     * back itself only if that call throws; closeCamera blocks in acquire until a permit is free.
     */
    public final Semaphore cameraOpenLock = new Semaphore(1);

    public final ScanActivity activity;
    public final TextureView textureView;
    public final ScanActivityHelper scanCallback;
    public final BeepVibrator scanFrameHelper;
    /**
     * Per-frame state read by processImage: the skip toggle, the preview view, the scan-frame
     * overlay and the scan config. Only textureView is filled in here.
     */
    public final ScanSession frameState;

    /**
     * Read by openCamera to pick the lens; processImage reads the config held in frameState, not
     * this field.
     */
    public ScanConfig scanConfig;

    //  Camera2 相关组件 
    public CameraDevice cameraDevice;
    /**
     * Assigned in onConfigured and cleared by closeCamera; the torch methods do nothing while it
     * is null.
     */
    public CameraCaptureSession captureSession;
    /**
     * Holds at most two JPEG images; each one must be closed before more frames can be delivered.
     */
    public ImageReader imageReader;
    /**
     * Chosen once per openCamera and reused for the reader, the texture buffer and the torch
     * requests.
     */
    public Size previewSize;

    //  线程 
    public HandlerThread backgroundThread;
    /**
     * Runs the camera callbacks, the repeating requests and processImage, so decoding and OCR stay
     * off the UI thread; set to null after closeCamera joins the thread.
     */
    public Handler backgroundHandler;

    public Camera2Controller(
            ScanActivity activity,
            TextureView textureView,
            ScanActivityHelper scanCallback
    ) {
        this.activity = activity;
        this.textureView = textureView;
        this.scanCallback = scanCallback;
        this.frameState = new ScanSession();
        // processImage reads the view from frameState, so it must point at the same TextureView
        // the preview draws into.
        this.frameState.textureView = textureView;
        this.scanFrameHelper = new BeepVibrator(activity);
    }

    public void setScanConfig(ScanConfig scanConfig) {
        this.scanConfig = scanConfig;
    }

    public BeepVibrator getScanFrameHelper() {
        return scanFrameHelper;
    }

    public ScanSession getFrameState() {
        return frameState;
    }

    //  启动预览 
    public final void startPreview() {
        // A fresh thread on each call; closeCamera quits and joins it, so pair every startPreview
        // with one closeCamera.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // If the surface already exists the camera opens at once; otherwise opening waits for the
        // first availability callback, and later size changes are ignored.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return false; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
        }
    }

    @SuppressLint("MissingPermission")
    public final void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        try {
            String[] cameraIdList = manager.getCameraIdList();
            String cameraId = null;
            // A config value of 1 selects the front lens; any other value, or no config at all,
            // selects the back lens.
            int desiredFacing = (scanConfig != null && scanConfig.getCameraFacing() == 1)
                    ? CameraCharacteristics.LENS_FACING_FRONT   // 前置（0）
                    : CameraCharacteristics.LENS_FACING_BACK;   // 默认后置（1）

            // The first id whose facing matches wins.
            for (String id : cameraIdList) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == desiredFacing) {
                    cameraId = id;
                    break;
                }
            }
            // Falls back to the first listed camera. With no cameras this index throws, and the
            // outer catch swallows it, so nothing opens.
            if (cameraId == null) cameraId = cameraIdList[0];

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Unboxed from the Integer the characteristics return.
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // The size is picked from the sizes offered for SurfaceTexture output and is then also
            // used for the JPEG reader.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class));

            // 输出 JPEG 流，双缓冲
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.JPEG, 2);
            // Each delivered image triggers processImage on the background handler.
            imageReader.setOnImageAvailableListener(this::processImage, backgroundHandler);

            // Waits up to 2.5 s for the permit. A timeout throws, and the outer catch swallows
            // that, so the camera stays closed and no error reaches the caller.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // If the open call itself fails, the permit is returned so a later closeCamera does
            // not block, and the error is rethrown to the swallowing outer catch.
            try {
                manager.openCamera(cameraId, new CameraStateCallback(this), backgroundHandler);
            } catch (Exception e) {
                cameraOpenLock.release();
                throw e;
            }

        } catch (Exception e) {
            // 打开失败时忽略
        }
    }

    //  预览会话 
    public final void createPreviewSession() {
        // Needs cameraDevice, imageReader, previewSize and an available surface texture. If any is
        // missing, the resulting exception is swallowed and no session starts.
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizing the texture buffer to previewSize makes the screen preview and the reader
            // frames share one resolution.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface imageSurface = imageReader.getSurface();

            // Every surface a request will target has to be listed when the session is created, so
            // both surfaces go in here. A null handler delivers the callbacks on the calling
            // thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The device may have been closed while the session was being
                            // configured; in that case the session is not kept.
                            if (cameraDevice == null) return;
                            captureSession = session;
                            try {
                                CaptureRequest.Builder builder =
                                        cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(previewSurface);
                                builder.addTarget(imageSurface);
                                builder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // The repeating request keeps frames flowing to the reader, so
                                // processImage runs for each captured image until the session
                                // closes.
                                captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                // 预览请求失败时忽略
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        }
                    }, null);
        } catch (Exception e) {
            // 会话创建失败时忽略
        }
    }


    /**
     * Runs on the background handler for each available image. acquireLatestImage drops older
     * queued images, and the image is closed on both normal exits so the two-slot reader keeps
     * receiving frames.
     */
    public final void processImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;

        ScanSession state = frameState;
        Log.d("Camera2Analyser", "image w:" + image.getWidth() + " h:" + image.getHeight());
        // 隔帧识别：每两帧只处理一帧
        boolean skip = state.skipFrame;
        state.skipFrame = !skip;
        if (!skip) {
            Bitmap bitmap;
            int format = image.getFormat();
            // The reader here is created with JPEG, so that branch is the one this class feeds.
            // The NV21 and YUV branches rebuild NV21 bytes and re-encode them as JPEG so one
            // decode path serves all three.
            if (format != ImageFormat.NV21 && format != ImageFormat.YUV_420_888 && format != ImageFormat.JPEG) {
                Log.w("Camera2Analyser", "Unsupported image format: " + image.getFormat());
                bitmap = null;
            } else {
                Bitmap decoded;
                // Copies the Y plane and then plane 1 back to back, which relies on the planes
                // having no row padding.
                if (format == ImageFormat.NV21) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer yBuffer = planes[0].getBuffer();
                    ByteBuffer uvBuffer = planes[1].getBuffer();
                    int ySize = yBuffer.remaining();
                    int uvSize = uvBuffer.remaining();
                    byte[] nv21 = new byte[ySize + uvSize];
                    yBuffer.get(nv21, 0, ySize);
                    uvBuffer.get(nv21, ySize, uvSize);
                    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, out);
                    byte[] jpeg = out.toByteArray();
                    decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                } else if (format == ImageFormat.YUV_420_888) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer yBuffer = planes[0].getBuffer();
                    ByteBuffer uBuffer = planes[1].getBuffer();
                    ByteBuffer vBuffer = planes[2].getBuffer();
                    // 按行跨度拼成 NV21：Y 行，再 V、U 交错
                    byte[] nv21 = new byte[width * height + width * ((height + 1) / 2)];
                    for (int row = 0; row < height; row++) {
                        // Seeking to each row's stride skips any padding at the end of a row, and
                        // only width bytes are copied per row.
                        yBuffer.position(row * planes[0].getRowStride());
                        yBuffer.get(nv21, row * width, width);
                    }
                    // Reads one V and one U sample per two pixels, using each plane's row and
                    // pixel stride, so both planar and interleaved chroma layouts are handled.
                    // Absolute gets leave the buffer positions alone.
                    for (int row = 0; row < (height + 1) / 2; row++) {
                        for (int col = 0; col < width / 2; col++) {
                            nv21[width * height + row * width + col * 2] = vBuffer.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                            nv21[width * height + row * width + col * 2 + 1] = uBuffer.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
                        }
                    }
                    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
                    byte[] jpeg = out.toByteArray();
                    decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                } else {
                    // A JPEG image has one plane holding the compressed bytes.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    int size = buffer.remaining();
                    byte[] jpeg = new byte[size];
                    buffer.get(jpeg);
                    decoded = BitmapFactory.decodeByteArray(jpeg, 0, size);
                }
                // Rotating by 90 swaps the dimensions, so a 1920x1080 decode becomes 1080x1920.
                // The rotated result is a new bitmap, which lets the decoded source be recycled.
                if (decoded != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix,
                            true);
                    decoded.recycle();
                } else {
                    bitmap = null;
                }
            }
            // Unsupported or undecodable frames are dropped after the image is closed.
            if (bitmap == null) {
                image.close();
                return;
            }
            Log.d("Camera2Analyser", "bitmap w:" + bitmap.getWidth() + " h:" + bitmap.getHeight());
            Log.i("======", String.format("bitmap:%d x %d", bitmap.getWidth(), bitmap.getHeight()));

            TextureView view = state.textureView;
            // With no view or no scan-frame overlay, no OCR runs and the image is just closed
            // below.
            if (view != null && state.frameView != null) {
                int viewHeight = view.getHeight();
                int viewWidth = state.textureView.getWidth();
                Log.i("======", String.format("mPreviewView:%d x %d", viewWidth, viewHeight));
                // Assumes the preview fills the view's width; offsetY splits the vertical overflow
                // evenly. For a 1080x1920 bitmap and a 720x1080 view, scale is 1.5, the view spans
                // 1620 bitmap rows and offsetY is 150, so a frame top of 300 maps to 600.
                float scale = (float) bitmap.getWidth() / viewWidth;
                Rect frameRect = state.frameView.getFrameRect();
                if (frameRect != null) {
                    float offsetY = (bitmap.getHeight() - viewHeight * scale) / 2.0F;
                    Log.i("======",
                            "frameRect.left: " + frameRect.left + " frameRect.top:" + frameRect.top
                            + "`frameRectW`:" + frameRect.width() + " frameRectH:" + frameRect.height() + " bmW:"
                            + bitmap.getWidth() + " bmH:" + bitmap.getHeight());
                    ScanConfig config = state.scanConfig;
                    // && binds tighter than ||, so the proportional mapping is used unless the
                    // type is 3 or 9 and a customer token is set.
                    if (config.getRecognizeType() != 3 && config.getRecognizeType() != 9
                            || TextUtils.isEmpty(config.getCustomerToken())) {
                        // 按预览到图片的比例映射扫描框
                        frameRect = new Rect((int) (frameRect.left * scale), (int) (frameRect.top * scale + offsetY),
                                (int) (frameRect.right * scale), (int) (frameRect.bottom * scale + offsetY));
                    } else if (config.getRecognizeType() == 3) {
                        // Type 3 uses a full-width strip over the frame's vertical range. That
                        // range is rescaled only when the view is narrower than the bitmap; a
                        // 720-wide view over a 1080-wide bitmap gives a ratio of 1.5, so a top of
                        // 400 becomes 600.
                        frameRect = new Rect(0, frameRect.top, bitmap.getWidth(), frameRect.bottom);
                        if (state.textureView.getWidth() < bitmap.getWidth()) {
                            float ratio = (float) bitmap.getWidth() / state.textureView.getWidth();
                            frameRect = new Rect(0, (int) (frameRect.top * ratio), bitmap.getWidth(),
                                    (int) (frameRect.bottom * ratio));
                        }
                    } else if (config.getRecognizeType() == 9) {
                        // Type 9 uses a full-width strip for a landscape frame, scaled by the
                        // height ratio, and a full-height strip for a portrait frame, scaled by
                        // the width ratio. A view 1280 high over a 1920-high bitmap gives alpha of
                        // about 0.667, so a top of 400 becomes 600.
                        if (frameRect.width() > frameRect.height()) {
                            float alpha = (float) state.textureView.getHeight() / bitmap.getHeight();
                            Log.i("======", "frameRect.left alpha: " + alpha);
                            frameRect = new Rect(0, (int) (frameRect.top / alpha), bitmap.getWidth(),
                                    (int) (frameRect.bottom / alpha));
                        } else {
                            float alpha = (float) state.textureView.getWidth() / bitmap.getWidth();
                            frameRect = new Rect((int) (frameRect.left / alpha), 0, (int) (frameRect.right / alpha),
                                    bitmap.getHeight());
                        }
                    }
                    Log.i("======",
                            "frameRect.left: " + frameRect.left + " frameRect.top:" + frameRect.top
                            + "`frameRectW`:" + frameRect.width() + " frameRectH:" + frameRect.height() + " bmW:"
                            + bitmap.getWidth() + " bmH:" + bitmap.getHeight());
                    int left = frameRect.left;
                    // Crops only if the rect ends within the bitmap's right and bottom edges, with
                    // the top clamped to 0; otherwise the whole rotated bitmap goes to OCR.
                    if (frameRect.width() + left <= bitmap.getWidth()) {
                        int top = frameRect.top;
                        if (frameRect.height() + top <= bitmap.getHeight()) {
                            bitmap = Bitmap.createBitmap(bitmap, frameRect.left, Math.max(frameRect.top, 0),
                                    frameRect.width(), frameRect.height());
                        }
                    }
                    // OCR runs only when both the model flag and the predictor's loaded flag are
                    // true; otherwise the frame is only closed.
                    if (ScanFlags.modelReady && OcrPredictor.instance.loaded) {
                        OCRResult result = OcrPredictor.instance.predict(bitmap);
                        // Called on the result before any of its text fields are read.
                        result.initialized();
                        Log.i("======", TextUtils.isEmpty(result.mIdResult) ? "predict null" : result.mIdResult);
                        // Types are matched by enum ordinal. Reordering RecognizeType changes
                        // which parser each stored number reaches, including the literal 3 and 9
                        // tested above. Each parser gets the OCR text, the cropped bitmap and the
                        // result to fill in.
                        int type = config.getRecognizeType();
                        if (type == ScanConfig.RecognizeType.ID_CARD_FRONT.ordinal()) {
                            // The domestic ID front is tried first; the foreign ID parser runs
                            // only when it returns false.
                            if (!ForeignIdCardParser.getInstance().parseIdCardFront(result.mIdResult, bitmap, result)) {
                                ForeignIdCardParser.getInstance().parseForeignIdCard(result.mIdResult, bitmap, result);
                            }
                        } else if (type == ScanConfig.RecognizeType.ID_CARD_BACK.ordinal()) {
                            ForeignIdCardParser.getInstance().parseIdCardBack(result.mIdResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.LICENSE_PLATE.ordinal()) {
                            // The plate is tried on mResult first, then on mIdResult if that
                            // fails.
                            if (state.frameView.getFrameRect() != null
                                    && !LicensePlateProcessor.getInstance().recognize(result.mResult, bitmap, result, false)) {
                                LicensePlateProcessor.getInstance().recognize(result.mIdResult, bitmap, result, false);
                            }
                        } else if (type == ScanConfig.RecognizeType.BANK_CARD.ordinal()) {
                            BankCardBins.getInstance().recognize(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.BUSINESS_LICENSE.ordinal()) {
                            BusinessLicenseParser.getInstance().parse(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.CUSTOM_LICENSE.ordinal()) {
                            // These parsers are created lazily through their static fields on the
                            // camera thread; the others come from getInstance.
                            if (CustomLicenseParser.instance == null) {
                                CustomLicenseParser.instance = new CustomLicenseParser();
                            }
                            // The customize keywords are passed as both the first and the third
                            // argument.
                            CustomLicenseParser.instance.parse(config.getCustomizeKeyWords(), result.mResult,
                                    config.getCustomizeKeyWords(), bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.SECURITY_LICENSE.ordinal()) {
                            CardNameTable.getInstance().parse(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.RECEIPT.ordinal()) {
                            if (InvoiceProcessor.instance == null) {
                                InvoiceProcessor.instance = new InvoiceProcessor();
                            }
                            InvoiceProcessor.instance.parseInvoice(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.VIN.ordinal()) {
                            if (VinParser.instance == null) {
                                VinParser.instance = new VinParser();
                            }
                            VinParser.instance.parse(result.mResult, bitmap, result, false);
                        } else if (type == ScanConfig.RecognizeType.DRIVE_LICENSE.ordinal()) {
                            if (DrivingLicenseParser.instance == null) {
                                DrivingLicenseParser.instance = new DrivingLicenseParser();
                            }
                            DrivingLicenseParser.instance.parseDrivingLicense(result.mResult, bitmap, result, false);
                        } else if (type == ScanConfig.RecognizeType.MOBILE_PHONE_NO.ordinal()) {
                            if (MobilePhoneParser.instance == null) {
                                MobilePhoneParser.instance = new MobilePhoneParser();
                            }
                            MobilePhoneParser.instance.parse(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.BICYCLE_PLATE.ordinal()) {
                            if (BicyclePlateParser.instance == null) {
                                BicyclePlateParser.instance = new BicyclePlateParser();
                            }
                            BicyclePlateParser.instance.parse(result.mResult, bitmap, result);
                        } else if (type == ScanConfig.RecognizeType.BOARDING_PASS.ordinal()) {
                            if (FlightTicketParser.instance == null) {
                                FlightTicketParser.instance = new FlightTicketParser();
                            }
                            FlightTicketParser.instance.parse(result.mResult, bitmap, result, false);
                        }
                    }
                }
            }
        }
        image.close();

    }

    //  手电筒控制 
    public void turnOnTorch() {
        // Rebuilds the whole preview request with the torch flag set and swaps it in as the
        // repeating request, keeping both targets and autofocus. It does nothing before a session
        // exists and creates a new Surface on each call.
        try {
            if (cameraDevice != null && captureSession != null) {
                CaptureRequest.Builder builder =
                        cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                builder.addTarget(previewSurface);
                builder.addTarget(imageReader.getSurface());
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            // 忽略
        }
    }

    /**
     * Mirrors turnOnTorch with the flash mode off. Only CameraAccessException is caught, so an
     * exception of another type still reaches the caller.
     */
    public void turnOffTorch() {
        try {
            if (cameraDevice != null && captureSession != null) {
                CaptureRequest.Builder builder =
                        cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                builder.addTarget(previewSurface);
                builder.addTarget(imageReader.getSurface());
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            // 忽略
        }
    }

    //  关闭相机 
    public void closeCamera() {
        // Closes the session, then the device, then the reader, nulling each so the torch methods
        // become no-ops. The finally block quits the thread even when acquire is interrupted;
        // quitSafely lets queued messages finish before join returns.
        try {
            cameraOpenLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenLock.release();
            if (backgroundThread != null) {
                backgroundThread.quitSafely();
                try {
                    backgroundThread.join();
                    // These fields are cleared only when join completes; if it is interrupted they
                    // keep the quitting thread.
                    backgroundThread = null;
                    backgroundHandler = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //  工具方法 
    // 优先 1080x1920，否则在竖向尺寸中选面积最接近的
    public static Size chooseOptimalSize(Size[] choices) {
        // Returns 1080x1920 if offered. Otherwise it keeps the portrait sizes, or all sizes if
        // there are none, and takes the one whose area is closest to 2,073,600. For 720x1280
        // (difference 1,152,000) and 1440x2560 (difference 1,612,800), 720x1280 wins.
        Size target = new Size(1080, 1920);
        for (Size s : choices) {
            if (s.getWidth() == target.getWidth() && s.getHeight() == target.getHeight()) return s;
        }
        // Despite its name, this list holds every portrait size, whatever its area.
        java.util.List<Size> bigEnough = new ArrayList<>();
        for (Size s : choices) {
            if (s.getHeight() > s.getWidth()) bigEnough.add(s);
        }
        if (bigEnough.isEmpty()) bigEnough = java.util.Arrays.asList(choices);
        // The list is sorted by ascending area and the strict < below keeps the first minimum, so
        // an equal score goes to the smaller size.
        Collections.sort(bigEnough, new SizeAreaComparator());

        Size best = bigEnough.get(0);
        long bestScore = Long.MAX_VALUE;
        for (Size s : bigEnough) {
            long score = Math.abs((long) s.getWidth() * s.getHeight() - (long) target.getWidth() * target.getHeight());
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /**
     * Orders sizes by ascending area. The long products avoid int overflow, and signum reduces the
     * long difference to a valid int result.
     */
    public static final class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            return Long.signum((long) o1.getWidth() * o1.getHeight() -
                    (long) o2.getWidth() * o2.getHeight());
        }
    }
}
