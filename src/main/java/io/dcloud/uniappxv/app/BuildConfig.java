package io.dcloud.uniappxv.app;

/** The app's build settings that the runtime reads: the UTS module registers to call at start (ModuleRegister). */
public final class BuildConfig {
    public static final String UTSMethodRegisters = "["
        + "\"uts.sdk.modules.uniHighlight.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.xCryptoS.UniUTSMethodRegister\","
        + "\"uts.sdk.modules.ltOcrRecognize.UniUTSMethodRegister\","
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
        + "\"uts.sdk.modules.aimcbdPdfViewer.UniUTSMethodRegister\""
        + "]";
}
