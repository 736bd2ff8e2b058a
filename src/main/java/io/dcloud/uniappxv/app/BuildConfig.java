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
        + "\"uts.sdk.modules.DCloudUniDialogPage.UniUTSMethodRegister\""
        + "]";

    /** The element classes of UTS components, registered at start by tag (ModuleRegister). */
    public static final String UTSComponents = "["
        + "{\"delegateClass\":\"uts.sdk.modules.DCloudUniCanvasDom2.UniCanvasElement\"}"
        + "]";
}
