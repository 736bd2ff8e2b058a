/*
 * Exposes top-level function values that forward to the Umeng statistics, configuration and
 * crash/APM SDKs, using the app context from UTSAndroid. Setup runs UMpreInit before
 * UMConfigure.init, and initUMAPM also applies crash settings before UMCrash.init. The setter,
 * profile and event functions pass their arguments straight on. Only the OAID callback and the
 * UMID string bring data back to the caller. The crash and ANR triggers delegate to
 * XtfUmengNativeTest.
 */
package uts.sdk.modules.xtfUmeng

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.listener.OnGetOaidListener
import com.umeng.umcrash.UMCrash

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

/**
 * Adapts a Kotlin lambda to the SDK's OAID listener so onUMgetOaid can hand the result back; a
 * null OAID is replaced with a fixed zero-filled string, so the callback always receives a
 * non-null String.
 */
open class MyOnGetOaidListener : OnGetOaidListener {
    private var callback : (result:String) -> Unit
    constructor(callback : (result:String) -> Unit){
        this.callback = callback;
    }
    override fun onGetOaid(oaid: String?){
        if(oaid != null){
            this.callback(oaid);
        }else{
            this.callback("00000000-0000-0000-0000-000000000000");
        }
    }
}

/**
 * Every function here that needs a Context uses UTSAndroid.getAppContext()!!, which throws
 * NullPointerException if no context is available yet.
 */
val UMpreInit = fun(appKey : String, channel : String) {
    UMConfigure.preInit(UTSAndroid.getAppContext()!!, appKey, channel);
}

/**
 * Runs preInit before init, then switches page collection to manual, so pages are reported through
 * UMonPageStart and UMonPageEnd.
 */
val initUM = fun(appKey : String, channel : String) {
    UMpreInit(appKey, channel)//预安装
    UMConfigure.init(UTSAndroid.getAppContext()!!, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL); // SDK采集为手动模式
    UMConfigure.setProcessEvent(true); // 支持多进程打点
}

val UMsetDebugLogEnabled = fun(status : Boolean) {
    UMConfigure.setLogEnabled(status)
}

val UMsetProcessEvent = fun(status : Boolean) {
    UMConfigure.setProcessEvent(status)
}

val UMsetPageCollectionModeAuto = fun() {
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);// SDK采集为自动模式
}

val UMsetPageCollectionModeManual = fun() {
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);// SDK采集为手动模式
}   

/**
 * Packs the APM flags into a Bundle under fixed string keys for UMCrash.initConfig; the timeout is
 * truncated to whole milliseconds, e.g. 1500.9 becomes 1500.
 */
fun createAPMConfig(
    enableANR: Boolean,
    enableNativeCrash: Boolean,
    enableMemory: Boolean,
    enableLaunch: Boolean,
    enablePagePerf: Boolean,
    paTimeoutMillis: Number,
): android.os.Bundle {
    val config = android.os.Bundle();
    config.putBoolean("enableANRLog", enableANR);
    config.putBoolean("enableNativeLog", enableNativeCrash);
    config.putBoolean("enableMemLog", enableMemory);
    config.putBoolean("enableLaunchLog", enableLaunch);
    config.putBoolean("enablePaLog", enablePagePerf);
    config.putLong("pa_timeout_time", paTimeoutMillis.toLong());
    return config;
}

val initUMAPM = fun(
    appKey : String, 
    channel : String,
    debug: Boolean,
    enableANR: Boolean,
    enableNativeCrash: Boolean,
    enableMemory: Boolean,
    enableLaunch: Boolean,
    enablePagePerf: Boolean,
    paTimeoutMillis: Number,
) {
    // 先完成统计 SDK 初始化并配置 APM 参数，最后初始化 UMCrash
    UMpreInit(appKey, channel);

    UMConfigure.setLogEnabled(debug)

    UMConfigure.init(UTSAndroid.getAppContext()!!, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL); // SDK采集为手动模式
    UMConfigure.setProcessEvent(true);

    // The ANR, native, memory and timeout settings are applied through setters here and again in
    // the Bundle below; the launch and page-performance flags reach the SDK only through the
    // Bundle.
    UMCrash.setDebug(debug);
    UMCrash.enableANRLog(enableANR);
    UMCrash.enableNativeLog(enableNativeCrash);
    UMCrash.enableMemoryMonitor(enableMemory);
    UMCrash.setPaTimeoutTime(paTimeoutMillis.toLong());

    val umcrashConfig = createAPMConfig(
        enableANR,
        enableNativeCrash,
        enableMemory,
        enableLaunch,
        enablePagePerf,
        paTimeoutMillis,
    );
    UMCrash.initConfig(umcrashConfig);

    // UMCrash.init stays after initConfig so the Bundle settings are in place when the crash SDK
    // starts.
    UMCrash.init(UTSAndroid.getAppContext()!!, appKey, channel);
}

val UMAPMSetDebug = fun(status : Boolean) {
    UMCrash.setDebug(status);
}

val UMAPMEnableANRLog = fun(enabled : Boolean) {
    UMCrash.enableANRLog(enabled);
}

val UMAPMEnableNativeLog = fun(enabled : Boolean) {
    UMCrash.enableNativeLog(enabled);
}

val UMAPMEnableMemoryMonitor = fun(enabled : Boolean) {
    UMCrash.enableMemoryMonitor(enabled);
}

val UMAPMEnableKillProcessAfterCrash = fun(enabled : Boolean) {
    UMCrash.enableKillProcessAfterCrash(enabled);
}

val UMAPMSetPaTimeoutTime = fun(paTimeoutMillis : Number) {
    UMCrash.setPaTimeoutTime(paTimeoutMillis.toLong());
}

val UMAPMAddCustomInfo = fun(key : String, value : String) {
    UMCrash.addCustomInfo(key, value);
}

val UMAPMGenerateCustomLog = fun(exceptionString : String, type : String) {
    UMCrash.generateCustomLog(exceptionString, type);
}

/**
 * These four triggers deliberately crash or block the host process through XtfUmengNativeTest,
 * producing test data for the crash and ANR monitors.
 */
val UMAPMTriggerNativeCrash = fun() {
    XtfUmengNativeTest.triggerProcessCrash();
}

val UMAPMTriggerNativeCrashWithDelay = fun(delayMillis : Number) {
    XtfUmengNativeTest.triggerProcessCrashWithDelay(delayMillis);
}

val UMAPMTriggerANR = fun() {
    XtfUmengNativeTest.triggerMainThreadAnr();
}

val UMAPMTriggerANRWithBlockMillis = fun(blockMillis : Number) {
    XtfUmengNativeTest.triggerMainThreadAnrWithBlockMillis(blockMillis);
}

val UMonKillProcess =  fun(){
    MobclickAgent.onKillProcess(UTSAndroid.getAppContext()!!);
}

val UMonProfileSignIn =  fun(provider : String){
	MobclickAgent.onProfileSignIn(provider);
}

/**
 * This and UMonProfileSignInWithProvider forward the same two arguments to the same SDK call.
 */
val UMonProfileSignIns =  fun(provider : String, id: String){
	MobclickAgent.onProfileSignIn(provider, id);
}
val UMonProfileSignInWithProvider =  fun(provider : String, id: String){
	MobclickAgent.onProfileSignIn(provider, id);
}

val UMonProfileSignOff =  fun(){
	MobclickAgent.onProfileSignOff();
}

val UMuserProfileMobile = fun(mobile: String) {
    MobclickAgent.userProfileMobile(mobile);
}

val UMuserProfileEMail = fun(email: String) {
    MobclickAgent.userProfileEMail(email);

}

val UMuserProfile = fun(type: String, accountid: String) {
    MobclickAgent.userProfile(type, accountid);
}

val UMonPageStart = fun(js : String){
    MobclickAgent.onPageStart(js)
}

val UMonPageEnd = fun(js : String){
    MobclickAgent.onPageEnd(js)
}

val UMonEvent = fun(js : String){
    MobclickAgent.onEvent(UTSAndroid.getAppContext()!!, js)
}

/**
 * Sends an event with attributes built by pairing keys and values by index. If the lengths differ,
 * it logs an error and sends nothing. Empty arrays send the event with an empty map. A repeated
 * key keeps its last value, e.g. keys [a, a] with values [1, 2] give {a=2}.
 */
val UMonEventObject = fun(js : String , keyArr : UTSArray<String>,valueArr : UTSArray<String>){
    if(!numberEquals(keyArr.length, valueArr.length)){
        console.error("xtf-umeng: event keys and values length mismatch");
        return;
    }
    
    var map : MutableMap<String, String> = mutableMapOf();
    var i : Number = 0;
    while(i < keyArr.length){
        // i is a UTS Number, so it is converted with toInt() before indexing.
        map.set(keyArr[i.toInt()], valueArr[i.toInt()]);
        i++;
    }

    MobclickAgent.onEventObject(UTSAndroid.getAppContext()!!, js, map.toMap())
}

/**
 * Reports the user's privacy-policy decision to UMConfigure for the app context.
 */
val UMsubmitPolicyGrantResult = fun(status : Boolean) {
    UMConfigure.submitPolicyGrantResult(UTSAndroid.getAppContext()!!, status)
}

val UMenableImsiCollection = fun(status : Boolean) {
    UMConfigure.enableImsiCollection(status)
}

val UMenableIccidCollection = fun(status : Boolean) {
    UMConfigure.enableIccidCollection(status)
}

val UMenableImeiCollection = fun(status : Boolean) {
    UMConfigure.enableImeiCollection(status)
}

val UMenableWiFiMacCollection = fun(status : Boolean) {
    UMConfigure.enableWiFiMacCollection(status)
}

/**
 * The result arrives asynchronously through MyOnGetOaidListener. An exception thrown while
 * starting the request is caught and dropped, and in that case the callback is not invoked from
 * here.
 */
val onUMgetOaid = fun(callback : (result:String) -> Unit){
    try{
        UMConfigure.getOaid(UTSAndroid.getAppContext()!!, MyOnGetOaidListener(callback));
    }catch(e:Exception){}
}

/**
 * A null UMID becomes an empty string, and the value is logged to the console before it is
 * returned.
 */
val getUMIDString = fun() : String {
    val strUMID = UMConfigure.getUMIDString(UTSAndroid.getAppContext()!!) ?: "";
    console.log(strUMID);
    return strUMID;
}
