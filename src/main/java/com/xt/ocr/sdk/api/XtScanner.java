/*
 * Exposes the OCR SDK's entry points and reports every outcome to the caller as a JSON string
 * passed to a callback. scanStart normalises the caller's parameters, builds a ScanConfig and
 * launches the camera scanner. recognizeImgFromAblum opens a multi-select image picker and hands
 * the chosen URIs to bindAndRecognize, which starts and binds AlbumOCRService and runs an
 * AlbumOcrTask on the shared executor. getImageBase64 reads one content URI off the UI thread and
 * returns it Base64-encoded. State shared across calls lives in the static MODELS map,
 * DeviceHelper.cache and the lazily created ExecutorHolder.instance; scanStart resets the first
 * two on every call.
 */
package com.xt.ocr.sdk.api;

import app.ocr.result.ActivityResultBinder;
import app.ocr.result.ResultCallback;
import scan.launcher.ScanLauncher;
import scan.support.DeviceHelper;
import scan.support.ExecutorHolder;
import app.ocr.AlbumOcrTask;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.xt.ocr.sdk.config.ScanConfig;
import com.xt.ocr.sdk.log.XtScannerLog;
import com.xt.ocr.sdk.service.AlbumOCRService;
import com.xt.ocr.vision.OCRResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XtScanner {
    /**
     * Static, so its contents are visible to all instances and other classes; scanStart rebuilds
     * it from the cameraDevice parameter, and every entry has the value "yes".
     */
    public static final HashMap<String, String> MODELS = new HashMap<>();

    /**
     * Empties MODELS so that entries from an earlier scanStart call do not carry over into the
     * next one.
     */
    private void initModels() {
        MODELS.clear();
    }

    /**
     * The callback runs on the executor thread, not the UI thread. It receives either the Base64
     * text of the whole resource or "error:" followed by the exception message. If the parsed Uri
     * is null, nothing is scheduled and the callback never fires.
     */
    public void getImageBase64(Activity activity, String url, XtCallback xtCallback) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            // The executor holder is created lazily here and in bindAndRecognize, and both store
            // it in the same static field.
            if (ExecutorHolder.instance == null) {
                ExecutorHolder.instance = new ExecutorHolder();
            }
            ExecutorHolder.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream file = activity.getContentResolver().openInputStream(uri);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int n;
                        // Copies 8 KB at a time until read returns -1 at end of stream, so the
                        // size of the resource does not need to be known in advance.
                        while ((n = file.read(chunk)) != -1) {
                            out.write(chunk, 0, n);
                        }
                        file.close();
                        byte[] buffer = out.toByteArray();
                        // With Base64.DEFAULT, Android inserts line breaks into long output, so
                        // callers that need a single-line string must strip them.
                        xtCallback.callback(Base64.encodeToString(buffer, Base64.DEFAULT));
                    } catch (Exception e) {
                        XtScannerLog.printException(this.getClass(), e);
                        xtCallback.callback("error:"+e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * The params argument is not read here. The callback gets a JSON object with type "cancel"
     * when nothing usable was picked; otherwise bindAndRecognize reports the result.
     */
    public void recognizeImgFromAblum(Activity activity, String params, XtScanResultCallback callback) {
        // Posted to the UI thread because it builds and starts the picker through
        // ActivityResultBinder, so callers may invoke this method from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Asks the picker to allow multiple selection. Depending on the picker, the chosen
                // items come back in ClipData or, for a single item, in getData, and the callback
                // checks both.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                ActivityResultBinder fragment = new ActivityResultBinder(activity);
                Intent chooserIntent = Intent.createChooser(intent, "选择图片");
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            List<Uri> urls = new ArrayList<>();
                            ClipData mClipData = data.getClipData();
                            // With multiple selection the URIs arrive in ClipData. Items whose URI
                            // is null are skipped, so the list can end up shorter than
                            // getItemCount.
                            if (mClipData != null && mClipData.getItemCount() > 0) {
                                for (int i = 0; i < mClipData.getItemCount(); i++) {
                                    ClipData.Item item = mClipData.getItemAt(i);
                                    Uri selectedImageUri = item.getUri();
                                    if (selectedImageUri != null) {
                                        urls.add(selectedImageUri);
                                        XtScannerLog.d(XtScanner.class, "selected url["+i+"]: " + selectedImageUri);
                                    }
                                }
                            } else {
                                // This is the single-selection path, used when no ClipData was
                                // returned.
                                Uri uri = data.getData();
                                if (uri != null) {
                                    urls.add(uri);
                                    XtScannerLog.d(XtScanner.class, "selected url: " + uri);
                                }
                            }
                            // Only a non-empty list goes on to recognition. A cancelled picker,
                            // missing data, or selections whose URIs were all null fall through to
                            // the cancel result below.
                            if (!urls.isEmpty()) {
                                bindAndRecognize(activity, urls, callback);
                                return;
                            }
                        }
                        // 取消了
                        JSONObject results = new JSONObject();
                        results.put("type", "cancel");
                        callback.onResult(results.toJSONString());
                    }
                };
                // The ResultCallback fires once the chooser returns, so the outcome is delivered
                // asynchronously after this run method has ended.
                fragment.fragment.startForResult(chooserIntent, resultCallback);
            }
        });
    }

    /**
     * @param activity
     * @param params   recognizeType imgLocation pickTextFromImg pickTextAreaType textAreaType forceVertical showPhotoAlbum
     *                 showLightController showVibrate showBeep customizeTags customizeKeyWords isSupportZoom customerToken
     *                 skipMatchParams multiVerify customizeParams scanColor bgColor
     */
    public void scanStart(Activity activity, JSONObject params, XtScanResultCallback callback) {
        // Runs on the thread of the caller; the String overload puts it on the UI thread. Every
        // return path ends in exactly one callback.onResult, either a validation error straight
        // away or the scanner result later.
        XtScannerLog.d(this.getClass(), "scanStart" + params);
        // Clears MODELS before it is refilled, so only the devices named in this call remain.
        initModels();
        //直接设置
        String cameraDevice = params.getString("cameraDevice");
        if(!TextUtils.isEmpty(cameraDevice)){
            // Device names are separated by "##". For example, "a##b" gives MODELS {a: yes, b:
            // yes}, and "a####b" splits into "a", "", "b", with the empty piece skipped.
            String[] models = cameraDevice.split("##");
            for (String model : models) {
                if (!TextUtils.isEmpty(model)) {
                    MODELS.put(model, "yes");
                }
            }
        }
        JSONObject results = new JSONObject();
        Integer recognizeType = params.getInteger("recognizeType");
        // A missing recognizeType, or one above 13, falls back to 0. pickTextAreaType and
        // textAreaType below apply the same rule with an upper bound of 3.
        if (recognizeType == null || recognizeType > 13) {
            recognizeType = 0;
        }
        Integer imgLocation = params.getInteger("imgLocation");
        if (imgLocation == null) {
            imgLocation = 0;
        }
        Boolean pickTextFromImg = params.getBoolean("pickTextFromImg");
        if (pickTextFromImg == null) {
            pickTextFromImg = false;
        }
        Integer pickTextAreaType = params.getInteger("pickTextAreaType");
        if (pickTextAreaType == null || pickTextAreaType > 3) {
            pickTextAreaType = 0;
        }
        Integer textAreaType = params.getInteger("textAreaType");
        if (textAreaType == null || textAreaType > 3) {
            textAreaType = 0;
        }
        params.getBoolean("forceVertical");
        Boolean showPhotoalbum = params.getBoolean("showPhotoAlbum");
        if (showPhotoalbum == null) {
            showPhotoalbum = false;
        }
        Boolean showLightController = params.getBoolean("showLightController");
        if (showLightController == null) {
            showLightController = true;
        }
        Boolean showVibrate = params.getBoolean("showVibrate");
        if (showVibrate == null) {
            showVibrate = true;
        }
        Boolean showBeep = params.getBoolean("showBeep");
        if (showBeep == null) {
            showBeep = false;
        }
        Boolean multiVerify = params.getBoolean("multiVerify");
        if (multiVerify == null) {
            multiVerify = false;
        }
        Boolean supportZoom = params.getBoolean("isSupportZoom");
        if (supportZoom == null) {
            supportZoom = false;
        }
        Boolean debug = params.getBoolean("debug");
        if (debug == null) {
            debug = false;
        }

        Integer cameraFacing = params.getInteger("cameraFacing");
        // Only 0 and 1 are accepted for camera facing; any other value, or a missing one, becomes
        // 0.
        if (cameraFacing == null || (cameraFacing != 1 && cameraFacing != 0)) {
            cameraFacing = 0;
        }
        String scanHintText = params.getString("scanHintText");

        String customizeTags = params.getString("customizeTags");
        String customizeKeyWords = params.getString("customizeKeyWords");
        String customerToken = params.getString("customerToken");
        String customizeParams = params.getString("customizeParams");
        String scanColor = params.getString("scanColor");
        String bgColor = params.getString("bgColor");
        // When bgColor is absent or empty, the fixed colour string is used as the scanner
        // background.
        if (TextUtils.isEmpty(bgColor)) {
            bgColor = "#64000000";
        }

        // DeviceHelper.cache is global, so it is cleared first; otherwise pairs from an earlier
        // call would stay in effect.
        DeviceHelper.cache.clear();
        // format: key#=#value#==#key#=#value
        if (!TextUtils.isEmpty(customizeParams)) {
            // For example, "k1#=#v1#==#k2#=#v2" stores k1→v1 and k2→v2. A piece such as "k3" with
            // no "#=#", or "a#=#b#=#c" with three parts, is dropped because only two-part splits
            // are kept. "k#=#" is also dropped, since split discards the trailing empty value.
            String[] kvs = customizeParams.split("#==#");
            for(String kv : kvs) {
                String[] kvd = kv.split("#=#");
                if (kvd.length == 2) {
                    DeviceHelper.cache.put(kvd[0], kvd[1]);
                }
            }
        }

        // Type 6 needs both customization fields. The checks below reject it before the scanner is
        // launched and report the reason in "status".
        if (recognizeType == 6) {
            if (TextUtils.isEmpty(customizeTags) || TextUtils.isEmpty(customizeKeyWords)) {
                results.put("status", "customizeTags or customizeKeyWords should not be null");
                callback.onResult(results.toJSONString());
                return;
            }
            // customizeTags has to parse as a JSON array holding 1 to 15 tags. A string that is
            // not a JSON array makes parseArray throw, and the exception is not caught here.
            JSONArray tags = JSONArray.parseArray(customizeTags);
            if (tags == null || tags.isEmpty() || tags.size() > 15) {
                results.put("status", "customizeTags size should 1-15");
                callback.onResult(results.toJSONString());
                return;
            }
            // At least three "###"-separated keywords are required. "a###b###c" gives 3 and
            // passes, while "a###b" gives 2 and is rejected.
            String[] keyWords = customizeKeyWords.split("###");
            if (keyWords.length < 3) {
                results.put("status", "customizeKeyWords size should be more than 3");
                callback.onResult(results.toJSONString());
                return;
            }
        }
        String skipMatchParams = params.getString("skipMatchParams");
        XtScannerLog.d(this.getClass(), "setSkips:" + skipMatchParams);
        // forceVertical is always set to true, whatever the caller passes.
        ScanConfig config = new ScanConfig.Builder()
                .setRecognizeType(recognizeType)
                .setImgLocation(imgLocation)
                .setPickTextFromImg(pickTextFromImg)
                .setPickTextAreaType(pickTextAreaType)
                .setTextAreaType(textAreaType)
                .setForceVertical(true)
                .setScanHintText(scanHintText)
                .isShowPhotoAlbum(showPhotoalbum)
                .isShowLightController(showLightController)
                .isShowVibrate(showVibrate)
                .isShowBeep(showBeep)
                .setCustomizeTags(customizeTags)
                .setCustomizeKeyWords(customizeKeyWords)
                .setSupportZoom(supportZoom)
                .setSkipMatchParams(skipMatchParams)
                .setMultiVerify(multiVerify)
                .setCustomerToken(customerToken)
                .setCustomizeParams(customizeParams)
                .setScanColor(scanColor)
                .setBgColor(bgColor)
                .setDebug(debug)
                .setCameraFacing(cameraFacing)
                .builder();
        // The same results object, created before validation, is filled in by this callback once
        // the scanner activity returns.
        ScanLauncher.launch(activity, config, new ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // If the scanner returns no Intent, the result codes are not inspected and the
                // status is reported as "failed with no data".
                if (data == null) {
                    results.put("status", "failed with no data");
                    callback.onResult(results.toJSONString());
                    return;
                }
                String resultArr = "";
                switch (resultCode) {
                    // Code 0 is success. The success extra is parsed as a JSON object and nested
                    // under "result", so the caller gets structured data rather than a string.
                    case 0: {
                        resultArr = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                        results.put("status", "success");
                        JSONObject resultObj = JSONObject.parseObject(resultArr);
                        results.put("result", resultObj);
                    }
                    break;
                    case 1: {
                        resultArr = data.getStringExtra("INTENT_KEY_RESULT_ERROR");
                        results.put("status", "failed:" + resultArr);
                    }
                    break;
                    case 2: {
                        resultArr = "cancel";
                        results.put("status", "failed:" + resultArr);
                    }
                    break;
                    // An unrecognised result code adds no "status", so the caller receives an
                    // empty object "{}".
                    default:
                        break;
                }
                XtScannerLog.d(getClass(),"resultCode:"+resultCode+" results:"+resultArr);
                callback.onResult(results.toJSONString());
            }
        });
    }


    /**
     * @param activity
     * @param params JSON string of the scan parameters, see {@link #scanStart(Activity, JSONObject, XtScanResultCallback)}
     */
    public void scanStart(Activity activity, String params, XtScanResultCallback callback) {
        // Parsing and the delegate call run on the UI thread, which the JSONObject overload
        // expects. Invalid JSON and a null parse result both become an empty object, so the
        // scanner still launches with all defaults.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject paramsObj;
                try {
                    paramsObj = JSONObject.parseObject(params);
                } catch (JSONException e) {
                    paramsObj = new JSONObject();
                }
                if (paramsObj == null) {
                    paramsObj = new JSONObject();
                }
                scanStart(activity, paramsObj, callback);
            }
        });
    }

    /**
     * startService runs before bindService, so the service is started and not only bound.
     * Recognition begins only inside onServiceConnected, and whichever callback fires unbinds the
     * service again.
     */
    private void bindAndRecognize(final Activity activity, final List<Uri> urls, final XtScanResultCallback callback) {
        Intent intent = new Intent(activity, AlbumOCRService.class);
        activity.startService(intent);
        // holds the connection so the recognition callbacks can unbind it
        final ServiceConnection[] connectionHolder = new ServiceConnection[1];
        // A one-element array is used because the anonymous callbacks inside it need to refer back
        // to this connection when they unbind, and a local variable cannot refer to itself while
        // it is being initialised.
        connectionHolder[0] = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AlbumOCRService.LocalBinder binder = (AlbumOCRService.LocalBinder) service;
                final scan.callback.ResultCallback callback1 = new scan.callback.ResultCallback() {
                    @Override
                    public void onAllDone(List<String> pathArr, List<OCRResult> resultArr) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "success");
                        JSONArray result = new JSONArray();
                        // Paths and results are paired by index, so resultArr must have at least
                        // as many entries as pathArr. A null OCRResult still yields an entry, with
                        // an empty textItems array.
                        for (int i = 0; i < pathArr.size(); i++) {
                            String path = pathArr.get(i);
                            OCRResult ocrResult = resultArr.get(i);
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("imagePath", path);
                            JSONArray textItems = new JSONArray();
                            String[] txtArr;
                            int[][] boxes;
                            if (ocrResult != null
                                    && (txtArr = ocrResult.mText) != null
                                    && (boxes = ocrResult.mBoxes) != null) {
                                // Only as many items as both arrays contain are used. With 3 texts
                                // and 2 boxes, for example, two items are emitted.
                                int size = Math.min(txtArr.length, boxes.length);
                                for (int j = 0; j < size; j++) {
                                    int[] pos = ocrResult.mBoxes[j];
                                    JSONObject textItem = new JSONObject();
                                    textItem.put("text", ocrResult.mText[j]);

                                    JSONObject firstPoint = new JSONObject();
                                    // Each box array must have at least six ints: indices 0–1
                                    // become firstPoint and indices 4–5 become secondPoint.
                                    firstPoint.put("x", pos[0]);
                                    firstPoint.put("y", pos[1]);
                                    textItem.put("firstPoint", firstPoint);

                                    JSONObject secondPoint = new JSONObject();
                                    secondPoint.put("x", pos[4]);
                                    secondPoint.put("y", pos[5]);
                                    textItem.put("secondPoint", secondPoint);

                                    textItems.add(textItem);
                                }
                            }
                            jsonObj.put("textItems", textItems);
                            result.add(jsonObj);
                        }
                        jsonObject.put("result", result);
                        String resultJson = jsonObject.toJSONString();

                        XtScannerLog.d(XtScanner.class, "recognizeImgFromAblum result: " + resultJson);
                        callback.onResult(resultJson);
                        // Unbinding happens only after the result has been delivered. A failure to
                        // unbind is logged and swallowed, so it never reaches the caller.
                        try {
                            activity.unbindService(connectionHolder[0]);
                        } catch (Exception e) {
                            XtScannerLog.printException(XtScanner.class, e);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // An error from the OCR task is reported with status "error" and a
                        // "message", unlike the scanner's "failed:" statuses. The service is then
                        // unbound as well.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "error");
                        jsonObject.put("message", error);
                        XtScannerLog.d(XtScanner.class, "recognizeImgFromAblum error: " + error);
                        callback.onResult(jsonObject.toJSONString());
                        try {
                            activity.unbindService(connectionHolder[0]);
                        } catch (Exception e) {
                            XtScannerLog.printException(XtScanner.class, e);
                        }
                    }
                };
                if (ExecutorHolder.instance == null) {
                    ExecutorHolder.instance = new ExecutorHolder();
                }
                // OCR runs on the shared executor rather than in this callback, and uses the
                // service instance obtained from the local binder.
                ExecutorHolder.instance.executor.execute(new AlbumOcrTask(binder.getService(), callback1, urls));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                XtScannerLog.d(XtScanner.class, "AlbumOCRService disconnected");
            }
        };
        // BIND_AUTO_CREATE creates the service if it does not exist. onServiceConnected, and with
        // it recognition, runs only once binding succeeds; otherwise the callback is never called.
        activity.bindService(intent, connectionHolder[0], Context.BIND_AUTO_CREATE);
    }

}
