/*
 * Runs a camera scanning screen that picks one of two camera back ends by device model and one of
 * several overlay mask views from the config's customer token and recognize type. It also wires
 * the static parser singletons to a result handler bound to this activity. onCreate reads the
 * ScanConfig from the intent, or builds a default one, and configures parsers and views. It then
 * starts the preview at once if permissions are already held, or later from
 * onRequestPermissionsResult. Gallery images return through onActivityResult, go through
 * OcrPredictor and reach the parser for the configured type. Outcomes leave through
 * finishWithError (result code 1) or the static finishWithSuccess (result code 0, with feedback
 * and a one-second debounce).
 */
package com.xt.ocr.sdk.ui;

import app.ocr.parser.BankCardBins;
import app.ocr.parser.BicyclePlateParser;
import app.ocr.parser.BusinessLicenseParser;
import app.ocr.parser.CardNameTable;
import app.ocr.parser.CustomLicenseParser;
import app.ocr.parser.DrivingLicenseParser;
import app.ocr.parser.FlightTicketParser;
import app.ocr.parser.ForeignIdCardParser;
import app.ocr.parser.InvoiceProcessor;
import app.ocr.parser.LicensePlateProcessor;
import app.ocr.parser.MobilePhoneParser;
import app.ocr.parser.OcrResultExporter;
import app.ocr.parser.VinParser;

import app.camera.Camera2Controller;
import app.camera.CameraScanner;
import app.camera.TargetSizeCalculator;

import scan.ocr.OcrPredictor;

import app.scan.DismissDialogListener;
import scan.GoToSettingsListener;
import app.scan.ScanActivityController;
import app.scan.ScanFinishRunnable;
import app.scan.ScanResultHandler;
import app.scan.ScanResultListener;

import scan.support.BeepVibrator;
import scan.support.BitmapUtils;
import scan.support.DeviceHelper;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.xt.ocr.R;
import com.xt.ocr.sdk.api.XtScanner;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.service.PredictorInitService;
import com.xt.ocr.sdk.view.LicensePickView;
import com.xt.ocr.sdk.view.MaskView;
import com.xt.ocr.sdk.view.MaskViewForCustomerLP;
import com.xt.ocr.sdk.view.MaskViewForCustomerVIN;
import com.xt.ocr.sdk.view.MaskViewForCustomerVIN2;
import com.xt.ocr.sdk.view.MaskViewForCustomerVIN3;
import com.xt.ocr.sdk.view.MaskViewSelectRect;
import com.xt.ocr.sdk.view.TextPickView;
import com.xt.ocr.vision.OCRResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

public class ScanActivity extends AppCompatActivity {

    /**
     * Preview surface for the Camera2Controller path; made visible in onCreate only when
     * isModelUnsupported() is false.
     */
    public TextureView textureView;
    /**
     * Preview surface for the CameraScanner path, used when isModelUnsupported() is true; also
     * resized to 9:16 for one token and type combination.
     */
    public PreviewView previewView;
    /**
     * Default overlay, used whenever the token matches none of the special cases or the recognize
     * type has no dedicated mask.
     */
    public MaskView maskView;
    /**
     * Dedicated overlays for type 9 (three variants, one per token value) and type 3 (lpMaskView);
     * each is shown only when its token and type match in onCreate.
     */
    public MaskViewForCustomerVIN vinMaskView;
    public MaskViewForCustomerVIN2 vin2MaskView;
    public MaskViewForCustomerVIN3 vin3MaskView;
    public MaskViewForCustomerLP lpMaskView;



    public LicensePickView pickView;
    /**
     * Assigned only on the path where isModelUnsupported() is false; stays null on the other path.
     */
    public Camera2Controller scanController;
    /**
     * Assigned only when isModelUnsupported() is true; finishWithSuccess reads its result bridge
     * on that path.
     */
    public CameraScanner cameraHelper;
    /**
     * Never null once onCreate has passed the default fallback, so every later method reads it
     * without a check.
     */
    public ScanConfig scanConfig;
    public ImageView imageView;
    /**
     * One controller instance is registered as the action callback on all five mask views.
     */
    public ScanActivityController maskCallback;
    /**
     * Static so other code can reach the current activity; weak so this static field alone does
     * not keep a finished activity in memory. Each onCreate overwrites it.
     */
    public static WeakReference<ScanActivity> activityRef;




    /**
     * Order matters here: the config must be read before the mask views, parsers and camera are
     * set up from it, and the camera starts last, only once permissions are confirmed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xt_scan_layout);

        activityRef = new WeakReference<>(this);
        // init service
        Intent service = new Intent(this, PredictorInitService.class);
        // Starts the predictor initialisation service on every creation, before any scanning
        // begins.
        startService(service);
        // May be null when the caller put no config under this key; the default is filled in
        // further down, after the 9:16 sizing block below has already been skipped for the null
        // case.
        scanConfig = (ScanConfig) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
        textureView = findViewById(R.id.texture_view);
        previewView = findViewById(R.id.scan_preview);
        // Shows the TextureView and hides the PreviewView only for models where
        // isModelUnsupported() is false; otherwise the layout's own visibility stays in force.
        if (!isModelUnsupported()) {
            textureView.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.GONE);

        }


        MaskViewSelectRect selectRect = findViewById(R.id.scan_mask_view_2);


        // Only for recognize type 3 with the exact token_1 resource string as the customer token
        // does the PreviewView get a fixed 9:16 size.
        if (scanConfig != null && scanConfig.getRecognizeType() == 3 && !TextUtils.isEmpty(scanConfig.getCustomerToken()) && getResources().getString(R.string.token_1).equals(scanConfig.getCustomerToken())) {
            Size size = TargetSizeCalculator.getDisplaySize(getApplicationContext());
            Log.i("======", String.format("---size w / size h:%d x %d", size.getWidth(), size.getHeight()));
            // fit the preview into a 9:16 area
            int targetWidth = size.getWidth();
            int targetHeight = size.getHeight();
            // Width-first fit: e.g. 1080x2400 gives scaledHeight 1920, which fits, so the area is
            // 1080x1920; 1200x1920 gives 2133, which is too tall, so the width becomes 1920*9/16 =
            // 1080 and the area is 1080x1920.
            int scaledHeight = (int) (targetWidth * 16.0F / 9.0F);
            if (scaledHeight > targetHeight) {
                targetWidth = (int) (targetHeight * 9.0F / 16.0F);
            } else {
                targetHeight = scaledHeight;
            }
            ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
            layoutParams.width = targetWidth;
            layoutParams.height = targetHeight;
            Log.i("======", String.format("---targetWidth / targetHeight:%d x %d", targetWidth, targetHeight));
            previewView.setLayoutParams(layoutParams);
        }


        maskView = findViewById(R.id.scan_mask_view);

        lpMaskView = findViewById(R.id.scan_mask_view_1);
        // The shorter display side is passed on, so the plate mask gets the same value in portrait
        // and in landscape.
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int s1displayMetricsWidth = displayMetrics.widthPixels;
        int s1displayMetricsHeight = displayMetrics.heightPixels;

        Log.i("======",String.format("---s1displayMetric:%d x %d",s1displayMetricsWidth,s1displayMetricsHeight));
        lpMaskView.setDisplaySize(Math.min(s1displayMetricsWidth,s1displayMetricsHeight));

        vinMaskView = findViewById(R.id.scan_mask_view_3);
        vin2MaskView = findViewById(R.id.scan_mask_view_4);
        vin3MaskView = findViewById(R.id.scan_mask_view_5);
        imageView = findViewById(R.id.img_view);
        TextPickView textPickView = findViewById(R.id.text_pick_view);
        pickView = findViewById(R.id.license_pick_view);

        if(scanConfig != null){
        }else {
            // Falls back to a default-built config so that no later read of scanConfig sees null.
            scanConfig = new ScanConfig.Builder().builder();
        }

        // Mask visibility: the token_1 string itself selects the plate mask for type 3 and the
        // first VIN mask for type 9; token_1 plus one of the two suffixes selects the second or
        // third VIN mask for type 9. Other types fall back to maskView, and an empty or unmatched
        // token leaves the layout defaults unchanged.
        if(!TextUtils.isEmpty(scanConfig.getCustomerToken()) && getResources().getString(R.string.token_1).equals(scanConfig.getCustomerToken()) ){
            maskView.setVisibility(View.GONE);
            if(scanConfig.getRecognizeType() == 3){
                lpMaskView.setVisibility(View.VISIBLE);
            }else if (scanConfig.getRecognizeType() == 9){
                vinMaskView.setVisibility(View.VISIBLE);
            }else {
                maskView.setVisibility(View.VISIBLE);
            }
        } else if(!TextUtils.isEmpty(scanConfig.getCustomerToken()) && (getResources().getString(R.string.token_1) + "04").equals(scanConfig.getCustomerToken()) ){
            maskView.setVisibility(View.GONE);
            if (scanConfig.getRecognizeType() == 9){
                vin2MaskView.setVisibility(View.VISIBLE);
            }else {
                maskView.setVisibility(View.VISIBLE);
            }
        } else if(!TextUtils.isEmpty(scanConfig.getCustomerToken()) && (getResources().getString(R.string.token_1) + "888").equals(scanConfig.getCustomerToken()) ){
            maskView.setVisibility(View.GONE);
            if (scanConfig.getRecognizeType() == 9){
                vin3MaskView.setVisibility(View.VISIBLE);
            }else {
                maskView.setVisibility(View.VISIBLE);
            }
        }

        // Skip parameters reach only the business license and driving license parsers, and only
        // when the string is non-empty.
        if(!TextUtils.isEmpty(scanConfig.getSkipMatchParams())){
            BusinessLicenseParser.getInstance().setSkips(scanConfig.getSkipMatchParams());
            if(DrivingLicenseParser.instance == null)
                DrivingLicenseParser.instance = new DrivingLicenseParser();
            DrivingLicenseParser.instance.setSkips(scanConfig.getSkipMatchParams());
        }
        // The multi-verify flag goes to the plate, VIN and boarding pass parsers; several of them
        // are static singletons created lazily here when still null.
        LicensePlateProcessor.getInstance().setMultiVerify(scanConfig.isMultiVerify());
        if(VinParser.instance == null)
            VinParser.instance = new VinParser();
        VinParser.instance.setMultiVerify(scanConfig.isMultiVerify());
        if(FlightTicketParser.instance == null){
            FlightTicketParser.instance = new FlightTicketParser();
        }
        FlightTicketParser.instance.setMultiVerify(scanConfig.isMultiVerify());
        // The mask views get the config and the shared callback before any of them is drawn or
        // animated.
        maskCallback = new ScanActivityController(this);

        maskView.setScanConfig(scanConfig);
        maskView.setMaskViewActionCallback(maskCallback);
        lpMaskView.setScanConfig(scanConfig);
        lpMaskView.setMaskViewActionCallback(maskCallback);
        vinMaskView.setScanConfig(scanConfig);
        vinMaskView.setMaskViewActionCallback(maskCallback);
        vin2MaskView.setScanConfig(scanConfig);
        vin2MaskView.setMaskViewActionCallback(maskCallback);
        vin3MaskView.setScanConfig(scanConfig);
        vin3MaskView.setMaskViewActionCallback(maskCallback);

        // Keeps the screen on while scanning so the preview is not interrupted by the display
        // timing out.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏状态栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 强制竖屏
        if(scanConfig.isForceVertical() && (scanConfig.getRecognizeType() <= 5 || scanConfig.getRecognizeType() == 7 || scanConfig.getRecognizeType() >= 9)) {
            // Reached only when forceVertical is set and the type is at most 5, exactly 7 or at
            // least 9; types 6 and 8, or any type without forceVertical, get landscape below.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        }


        // A single handler bound to this activity is given to every parser, so results from
        // whichever parser runs are routed back to this screen.
        ScanResultHandler handler = new ScanResultHandler(this);
        ForeignIdCardParser.getInstance().setCallback(handler);
        LicensePlateProcessor.getInstance().setCallback(handler);
        BankCardBins.getInstance().setCallback(handler);
        BusinessLicenseParser.getInstance().setCallback(handler);
        if (CustomLicenseParser.instance == null) {
            CustomLicenseParser.instance = new CustomLicenseParser();
        }
        CustomLicenseParser.instance.setCallback(handler);
        CardNameTable.getInstance().setCallback(handler);
        if (InvoiceProcessor.instance == null) {
            InvoiceProcessor.instance = new InvoiceProcessor();
        }
        InvoiceProcessor.instance.setCallback(handler);
        // VinParser and FlightTicketParser were already created above when missing, so these
        // second checks only guard the set-up order if those earlier lines move.
        if(VinParser.instance == null){
            VinParser.instance = new VinParser();
        }
        VinParser.instance.setCallback(handler);
        if(DrivingLicenseParser.instance == null){
            DrivingLicenseParser.instance = new DrivingLicenseParser();
        }
        DrivingLicenseParser.instance.setCallback(handler);

        if(MobilePhoneParser.instance == null){
            MobilePhoneParser.instance = new MobilePhoneParser();
        }
        MobilePhoneParser.instance.setCallback(handler);

        if(BicyclePlateParser.instance == null){
            BicyclePlateParser.instance = new BicyclePlateParser();
        }
        BicyclePlateParser.instance.setCallback(handler);

        if(OcrResultExporter.instance == null){
            OcrResultExporter.instance = new OcrResultExporter();
        }
        OcrResultExporter.instance.setCallback(handler);

        if(FlightTicketParser.instance == null){
            FlightTicketParser.instance = new FlightTicketParser();
        }
        FlightTicketParser.instance.setCallback(handler);


        // Results picked in the license pick view are delivered through a listener bound to this
        // activity.
        ScanResultListener scanResultListener = new ScanResultListener(ScanActivity.this);
        pickView.setPickResultCallback(scanResultListener);

        XtScannerLog.d(getClass(),"initCamera");

        // Camera back end choice: the CameraScanner path uses the PreviewView, the other path goes
        // through initScanner with the TextureView.
        if (isModelUnsupported()) {
            cameraHelper = new CameraScanner(activityRef.get(), previewView);
            // Same token and type rules as the visibility block above, so the scanner reads the
            // mask that is actually shown. A non-empty token that matches none of the three values
            // sets no mask here.
            if(!TextUtils.isEmpty(scanConfig.getCustomerToken())){
                if(getResources().getString(R.string.token_1).equals(scanConfig.getCustomerToken() )){
                    if(scanConfig.getRecognizeType() == 3){
                        cameraHelper.setMaskView(lpMaskView);
                    }else if(scanConfig.getRecognizeType() == 9){
                        cameraHelper.setMaskView(vinMaskView);
                    }else {
                        cameraHelper.setMaskView(maskView);
                    }
                }else if((getResources().getString(R.string.token_1) + "04").equals(scanConfig.getCustomerToken())){

                    if(scanConfig.getRecognizeType() == 9){
                        cameraHelper.setMaskView(vin2MaskView);
                    }else {
                        cameraHelper.setMaskView(maskView);
                    }
                }else if((getResources().getString(R.string.token_1) + "888").equals(scanConfig.getCustomerToken())){

                    if(scanConfig.getRecognizeType() == 9){
                        cameraHelper.setMaskView(vin3MaskView);
                    }else {
                        cameraHelper.setMaskView(maskView);
                    }
                }
            }else {
                cameraHelper.setMaskView(maskView);
            }

            // The config is handed over after the mask, in both branches.
            cameraHelper.setScanConfig(scanConfig);
        } else {
            initScanner();
        }





        // requestMissingPermissions returns true when it has asked the user, and then the camera
        // is started from onRequestPermissionsResult instead of here.
        if (!requestMissingPermissions()) {
            if (isModelUnsupported()) {
                cameraHelper.startCamera();
            } else {
                // On this path initScanner has already run above, so this null check only matters
                // if that earlier call is removed.
                if (scanController == null) {
                    initScanner();
                }
                scanController.startPreview();
            }
        }


    }

    /**
     * Request code matched in onActivityResult for images picked from the gallery.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 10010;
    private static final int REQUEST_CODE_CAPTURE_PHOTO = 10011;

    /**
     * Reading media needs READ_MEDIA_IMAGES from API 33 (TIRAMISU) and READ_EXTERNAL_STORAGE
     * before that; write access is not checked here.
     */
    public final boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PERMISSION_GRANTED;
        } else {
            return checkSelfPermission(READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
        }
    }

    /**
     * Collects only the permissions not yet granted, asks for them under code 1001 and reports
     * whether a request was made; false means everything needed is already held.
     */
    public final boolean requestMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // Same API 33 threshold as hasStoragePermission, written as a literal.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                permissions.add(READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                permissions.add(WRITE_EXTERNAL_STORAGE);
            }
        }
        // Nothing missing: no request is made and the caller may start the camera at once.
        if (permissions.isEmpty()) {
            return false;
        }
        // Copies the list into an array in insertion order, so CAMERA, when missing, is always
        // first.
        String[] params = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            params[i] = permissions.get(i);
        }
        XtScannerLog.d(getClass(),"TAG-0XtScanActivity requestCode:" +  Arrays.toString(params));
        requestPermissions(params, 1001);
        return true;
    }

    /**
     * Re-checks the live permission state instead of reading grantResults, so the result is the
     * same whatever order the system reports the permissions in.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XtScannerLog.d(getClass(), "requestCode:" + requestCode + " permissions:" + Arrays.toString(permissions) + " grantResults:" + Arrays.toString(grantResults));
        if (requestCode == 1001) {
            // Both the camera and the storage check of hasStoragePermission must pass; a missing
            // WRITE_EXTERNAL_STORAGE alone does not lead to the dialog.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PERMISSION_GRANTED || !hasStoragePermission()) {
                XtScannerLog.d(getClass(), "showGotoSettingDialog");
                String message = getResources().getString(R.string.xt_goto_setting);

                // Offers the user a jump to the app settings; cancel only dismisses the dialog and
                // leaves the screen without a running camera.
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.xt_sure, new GoToSettingsListener(this))
                        .setNegativeButton(R.string.xt_cancel, new DismissDialogListener()).create().show();

            } else {
                if (isModelUnsupported()) {
                    cameraHelper.startCamera();
                } else {
                    // Builds a new Camera2Controller here, replacing the one made in onCreate,
                    // before the preview starts.
                    initScanner();
                    scanController.startPreview();
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Creates the Camera2 scanner and copies the config into it, into its beep/vibrate helper and
     * into its frame state, then gives the frame state the mask chosen by the same token and type
     * rules as onCreate.
     */
    public final void initScanner() {
        scanController = new Camera2Controller(this, textureView, new ScanActivityHelper());


        scanController.setScanConfig(scanConfig);

        // Sound and vibration on success follow the config flags read here; finishWithSuccess
        // later asks this helper to play the feedback.
        scanController.getScanFrameHelper().setSoundEnabled(scanConfig.isShowBeep());
        scanController.getScanFrameHelper().setVibrateEnabled(scanConfig.isShowVibrate());

        scanController.getFrameState().setScanConfig(scanConfig);
        // An empty token always selects maskView; a non-empty token matching none of the three
        // values sets no mask.
        if(!TextUtils.isEmpty(scanConfig.getCustomerToken())){
            if(getResources().getString(R.string.token_1).equals(scanConfig.getCustomerToken() )){
                if(scanConfig.getRecognizeType() == 3){
                    scanController.getFrameState().setMaskView(lpMaskView);
                }else if(scanConfig.getRecognizeType() == 9){
                    scanController.getFrameState().setMaskView(vinMaskView);
                }else {
                    scanController.getFrameState().setMaskView(maskView);
                }
            }else if((getResources().getString(R.string.token_1) + "04").equals(scanConfig.getCustomerToken())){

                if(scanConfig.getRecognizeType() == 9){
                    scanController.getFrameState().setMaskView(vin2MaskView);
                }else {
                    scanController.getFrameState().setMaskView(maskView);
                }
            }else if((getResources().getString(R.string.token_1) + "888").equals(scanConfig.getCustomerToken())){

                if(scanConfig.getRecognizeType() == 9){
                    scanController.getFrameState().setMaskView(vin3MaskView);
                }else {
                    scanController.getFrameState().setMaskView(maskView);
                }
            }
        }else {
            scanController.getFrameState().setMaskView(maskView);
        }



    }


    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Releases whichever camera back end onCreate chose; isModelUnsupported() gives the same
     * answer as it did then, because it depends only on the device model.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (isModelUnsupported()) {
            try {
                // Waits for the camera provider if it is not ready yet, then unbinds all use
                // cases; any exception during teardown is swallowed so the activity can still be
                // destroyed.
                Future<?> future = cameraHelper.cameraProviderFuture;
                if (future != null) {
                    ((ProcessCameraProvider) future.get()).unbindAll();
                }
            } catch (Exception ignored) {
            }
            // Returns early so that closeCamera, which needs scanController, is not reached on
            // this path.
            return;
        }
        scanController.closeCamera();
    }

    /**
     * Handles a gallery pick: the chosen image is decoded, recognised in full by OcrPredictor and
     * given to the parser for the configured type. If that parser reports false, the screen
     * finishes with an error and a not-found toast; on success nothing more happens here and the
     * result is left to the parser.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap decodeAbleBitmap;
        // A cancelled pick, or a result without data, ends with no action and the scanner keeps
        // running.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A Uri that cannot be decoded is logged and ignored without finishing the
                // activity.
                decodeAbleBitmap = BitmapUtils.decodeUri(ScanActivity.this.getApplicationContext(), data.getData());
                if (decodeAbleBitmap == null) {
                    Log.e("======","decodeAbleBitmap == null");
                    return;
                }
                XtScannerLog.d(getClass(),"decodeAbleBitmap" + decodeAbleBitmap.getWidth());
                // Type 0 is compared with a literal instead of an enum ordinal, and its result is
                // exported without a success check, so no error finish happens on this branch.
                if (scanConfig.getRecognizeType() == 0) {

                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    // initialized() is called on every result before its mResult or mIdResult
                    // field is read.
                    result.initialized();
                    if (OcrResultExporter.instance == null) {
                        OcrResultExporter.instance = new OcrResultExporter();
                    }
                    OcrResultExporter.instance.exportResult(decodeAbleBitmap, result);
                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.ID_CARD_FRONT.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();

                    // Tries the regular ID front layout first and falls back to the foreign ID
                    // card parser only when that fails.
                    boolean parseIdCardFront = ForeignIdCardParser.getInstance().parseIdCardFront(result.mIdResult, decodeAbleBitmap, result);
                    // The flag name is reused across branches; in each one it just means the
                    // parser found what it looked for.
                    if (!parseIdCardFront) {
                        parseIdCardFront = ForeignIdCardParser.getInstance().parseForeignIdCard(result.mIdResult, decodeAbleBitmap, result);
                    }
                    if (!parseIdCardFront) {
                        finishWithError("not find ID info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.ID_CARD_BACK.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();

                    boolean parseIdCardFront = ForeignIdCardParser.getInstance().parseIdCardBack(result.mIdResult, decodeAbleBitmap, result);
                    if (!parseIdCardFront) {
                        finishWithError("not find ID info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.BANK_CARD.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    // Bank cards are parsed from mIdResult, while several other types below use
                    // mResult.
                    boolean parseIdCardFront = BankCardBins.getInstance().recognize(result.mIdResult,
                            decodeAbleBitmap,
                            result);
                    if (!parseIdCardFront) {
                        finishWithError("not find BANK info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.LICENSE_PLATE.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    // Plates are tried on mResult first and then on mIdResult, both with the
                    // trailing flag set to true.
                    boolean parseIdCardFront = LicensePlateProcessor.getInstance().recognize(result.mResult,
                            decodeAbleBitmap,
                            result, true);

                    if (!parseIdCardFront) {

                        parseIdCardFront = LicensePlateProcessor.getInstance().recognize(result.mIdResult,
                                decodeAbleBitmap,
                                result, true);
                    }

                    // The picked bitmap is saved before the outcome is known, so it is written on
                    // success as well as on failure.
                    Uri saveUri = BitmapUtils.saveBitmap(this, decodeAbleBitmap);

                    if (!parseIdCardFront) {
                        // The raw mIdResult text loses carriage returns, the middle dot and
                        // newlines; e.g. "AB·12\n3" becomes "AB123".
                        String s = DeviceHelper.stripCarriageReturns(result.mIdResult);
                        s= s.replace("·","");
                        s = s.replace("\n", "");

                        // The error string holds three parts joined by "==#==": the fixed message,
                        // the saved image Uri and the cleaned recognised text.
                        finishWithError("not find license plate info in this picture!" + "==#=="+saveUri.toString().concat("==#==").concat(s));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.BUSINESS_LICENSE.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    BusinessLicenseParser businessLicenseParser = BusinessLicenseParser.getInstance();
                    // Business licenses are parsed from mResult, the same field the custom,
                    // security, driving license, phone, bicycle plate and boarding pass branches
                    // use.
                    boolean success = businessLicenseParser.parse(result.mResult,  decodeAbleBitmap,    result);
                    if(!success){

                        finishWithError("not find business license info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.CUSTOM_LICENSE.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();

                    if (CustomLicenseParser.instance == null) {
                        CustomLicenseParser.instance = new CustomLicenseParser();
                    }
                    // The custom keyword string from the config is passed both as the first and as
                    // the third argument.
                    boolean parse = CustomLicenseParser.instance.parse(scanConfig.getCustomizeKeyWords(), result.mResult,
                            scanConfig.getCustomizeKeyWords(),
                            decodeAbleBitmap,
                            result);

                    if (!parse) {
                        finishWithError("not find custom license info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else if (scanConfig.getRecognizeType() == ScanConfig.RecognizeType.SECURITY_LICENSE.ordinal()) {
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    boolean success = CardNameTable.getInstance().parse(result.mResult,
                            decodeAbleBitmap,
                            result);
                    if (!success) {
                        finishWithError("not find security license info in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(scanConfig.getRecognizeType() == ScanConfig.RecognizeType.VIN.ordinal()){
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    if (VinParser.instance == null) {
                        VinParser.instance = new VinParser();
                    }
                    // VIN parsing reads mIdResult and passes true as its last argument, the same
                    // flag the plate, driving license and boarding pass calls pass.
                    boolean parseVin = VinParser.instance.parse(result.mIdResult, decodeAbleBitmap, result,true);
                    if (!parseVin) {
                        finishWithError("not find VIN in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(scanConfig.getRecognizeType() == ScanConfig.RecognizeType.DRIVE_LICENSE.ordinal()){
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    if (DrivingLicenseParser.instance == null) {
                        DrivingLicenseParser.instance = new DrivingLicenseParser();
                    }
                    // The driving license parser is created lazily here as well, in case onCreate
                    // did not run its set-up first.
                    boolean success = DrivingLicenseParser.instance.parseDrivingLicense(result.mResult, decodeAbleBitmap, result,true);
                    if (!success) {
                        finishWithError("not find Drive License in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(scanConfig.getRecognizeType() == ScanConfig.RecognizeType.MOBILE_PHONE_NO.ordinal()){
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    if (MobilePhoneParser.instance == null) {
                        MobilePhoneParser.instance = new MobilePhoneParser();
                    }
                    boolean success = MobilePhoneParser.instance.parse(result.mResult, decodeAbleBitmap, result);
                    if (!success) {
                        finishWithError("not find Phone NO in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(scanConfig.getRecognizeType() == ScanConfig.RecognizeType.BICYCLE_PLATE.ordinal()){
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    if (BicyclePlateParser.instance == null) {
                        BicyclePlateParser.instance = new BicyclePlateParser();
                    }
                    boolean success = BicyclePlateParser.instance.parse(result.mResult, decodeAbleBitmap, result);
                    if (!success) {
                        finishWithError("not find Drive bicycle plate in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(scanConfig.getRecognizeType() == ScanConfig.RecognizeType.BOARDING_PASS.ordinal()){
                    OCRResult result = OcrPredictor.instance.predict(decodeAbleBitmap);

                    result.initialized();
                    if (FlightTicketParser.instance == null) {
                        FlightTicketParser.instance = new FlightTicketParser();
                    }
                    // Boarding passes are the last type handled; any other type ends with no
                    // finish and no toast.
                    boolean success = FlightTicketParser.instance.parse(result.mResult, decodeAbleBitmap, result,true);
                    if (!success) {
                        finishWithError("not find Boarding PASS in this picture!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ScanActivity.this, R.string.xt_msg_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }else if (requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
            throw null;
        }
    }
    /**
     * True when the MODELS table has no entry, or only an empty one, for this device's
     * Build.MODEL; it then selects the CameraScanner/PreviewView path throughout this class.
     */
    public static boolean isModelUnsupported() {
        String model = Build.MODEL;
        // TextUtils.isEmpty treats a null lookup result and an empty string alike, so both count
        // as a model that is not listed.
        if (TextUtils.isEmpty(XtScanner.MODELS.get(model))) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Stops the animations on all five mask views, whether or not each one was visible.
     */
    @Override
    public final void onStop() {
        super.onStop();
        maskView.stopLaserAnimation();
        lpMaskView.cancelAnimator();
        vinMaskView.stopScanAnimation();
        vin2MaskView.cancelScanAnimation();
        vin3MaskView.stopScanAnimation();

    }
    /**
     * Sets result code 1 with the message under INTENT_KEY_RESULT_ERROR and posts the finish to
     * the UI thread, so it may be called from any thread. It does not update lastFinishTime.
     */
    public final void finishWithError(String errorInfo) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_RESULT_ERROR", errorInfo);
        // The result is set before the finish is posted, so the caller receives this intent.
        setResult(1, intent);
        runOnUiThread(new ScanFinishRunnable(ScanActivity.this));
    }

    /**
     * Time of the last successful finish; volatile so calls from different threads see the latest
     * value for the one-second guard.
     */
    public static volatile long lastFinishTime;

    /**
     * Static so that result handlers holding an activity reference can finish it. It sets result
     * code 0 with the text under INTENT_KEY_RESULT_SUCCESS, plays the success feedback for the
     * active camera path and posts the finish to the UI thread.
     */
    public static void finishWithSuccess(ScanActivity activity, String result) {

        // Drops calls within one second of the last success: after a finish at 5000 ms, a call at
        // 5600 ms returns here and one at 6100 ms goes through. The first call always passes,
        // since the field starts at 0.
        if (System.currentTimeMillis() - lastFinishTime < 1000)
            return;
        XtScannerLog.d(activity.getClass(), "finishSuccess:" + result);
        Intent intent = new Intent();

        intent.putExtra("INTENT_KEY_RESULT_SUCCESS", result);
        // The result intent is attached before any feedback and before the finish is posted.
        activity.setResult(0, intent);
        // Feedback follows the camera back end: the CameraScanner bridge is driven by hand, the
        // Camera2 helper plays its own feedback.
        if (isModelUnsupported()) {
            BeepVibrator beepVibrator = activity.cameraHelper.getResultBridge();
            if (beepVibrator != null) {
                //播放声音
                synchronized (beepVibrator) {
                    // The bridge's lock is held while its flags and the player are read and used,
                    // so concurrent callers do not start the sound or the vibration at the same
                    // moment.
                    if (beepVibrator.isSoundEnabled()) {
                        if (beepVibrator.getPlayer() != null) {
                            beepVibrator.getPlayer().start();
                        }
                    }
                    if (beepVibrator.isVibrateEnabled()) {
                        // Vibrates for 200 milliseconds when vibration is enabled on the bridge.
                        beepVibrator.getVibrator().vibrate(200);
                    }
                }
            }

        } else {
            // On this path scanController was built in onCreate or in onRequestPermissionsResult,
            // and its helper got the sound and vibration flags in initScanner.
            BeepVibrator beepVibrator = activity.scanController.getScanFrameHelper();
            if (beepVibrator != null) {
                beepVibrator.playFeedback();
            }
        }
        // The finish runs on the UI thread, so this method may be called from a worker thread.
        activity.runOnUiThread(new ScanFinishRunnable(activity));
        // Recorded only after the finish has been posted, so the one-second window starts at the
        // end of each accepted call.
        lastFinishTime = System.currentTimeMillis();
    }

    public static volatile long lastStartTime;


}
