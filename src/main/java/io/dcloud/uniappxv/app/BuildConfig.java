package io.dcloud.uniappxv.app;

/** The app's build settings that the runtime reads: the UTS module registers to call at start (ModuleRegister). */
public final class BuildConfig {
    public static final String UTSMethodRegisters = "["
        + "\"uts.sdk.modules.uniHighlight.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.xCryptoS.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.ltOcrRecognize.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniGetSystemInfo.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniGetSystemSetting.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniTheme.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniScreenBrightness.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniKeyboard.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniNetwork.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniWebsocket.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniSecureNetwork.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniStorage.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniArrayBufferToBase64.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniBase64ToArrayBuffer.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniZstdDecompress.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniFileSystemManager.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniInstallApk.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniMedia.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniCreateInnerAudioContext.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniRecorder.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniCanvasDom2.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniDialogPage.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdDeviceId.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.xtfUmeng.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdOpenUrl.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdScreenOrient.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdFileIo.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdHarmonyPermission.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdPnvs.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.dhRecorder.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdNativeInput.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdNativeWebview.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.aimcbdPdfViewer.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniCamera.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniBarcodeScanning.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniForm.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniWebView.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.DCloudUniVideo.UniUTSMethodRegister\""
        + "]";

    /** Elements of the modules: tag registers to call at start (`registerComponent`). */
    public static final String UTSComponents = "["
        + "{\"delegateClass\": \"uts.sdk.modules.DCloudUniCamera.UniCameraElementRegister\"},"
        + "{\"delegateClass\": \"uts.sdk.modules.DCloudUniForm.UniFormElementRegister\"},"
        + "{\"delegateClass\": \"uts.sdk.modules.DCloudUniWebView.UniWebViewElementRegister\"},"
        + "{\"delegateClass\": \"uts.sdk.modules.DCloudUniVideo.UniVideoElementRegister\"},"
        + "{\"delegateClass\": \"uts.sdk.modules.DCloudUniCanvasDom2.UniCanvasElement\"}"
        + "]";

    /** The modules' hooks into the app's start (UTSAndroidHookProxy), created and run once at start. */
    public static final String UTSHooksClassArray = "["
        + "\"uts.sdk.modules.DCloudUniBarcodeScanning.AppHookProxy\""
        + "]";
}
