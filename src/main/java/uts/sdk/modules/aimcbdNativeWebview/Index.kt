/*
 * Exposes a promise that clears WebView cache through AimcbdWebViewCacheHelper, an API-level check
 * for cookie flushing, and the bridge script NativeWebView injects, which routes uni and
 * __dcloud_weex_ postMessage calls to AimcbdNativeBridge and reinstalls them every 500 ms, 24
 * times.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise

fun clearWebViewCache(): UTSPromise<Unit> = UTSPromise<Unit>{ resolve, reject ->
	try {
		val ctx = UTSAndroid.getAppContext()
		// A missing app context rejects at once, without calling the helper.
		if (ctx == null) {
			reject("no context")
		} else if (AimcbdWebViewCacheHelper.clearSync(ctx)) {
			resolve(Unit)
		} else {
			reject("clear failed")
		}
	} catch (e: Throwable) {
		// A throw from the helper is reported with the same message as a false result, so callers
		// cannot tell them apart.
		reject("clear failed")
	}
}

/** API 28 及以下：写入 Cookie 后须强制 flush */
fun isLegacyCookieBridge(): Boolean {
	return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
}

/** 注入页面的桥接脚本：将 uni.postMessage 等转发到 AimcbdNativeBridge */
val BRIDGE_JS = "(function(){var post=function(d){try{var p=(d&&d.data!=null)?d:{data:d};AimcbdNativeBridge.postMessage(JSON.stringify(p));}catch(e){}};var install=function(){window.uni=window.uni||{};window.uni.webView=window.uni.webView||{};window.uni.postMessage=post;window.uni.webView.postMessage=post;window.__dcloud_weex_postMessage=function(a){try{post({data:(a&&a.data!=null)?a.data:a});}catch(e){}};window.__dcloud_weex_=window.__dcloud_weex_||{};window.__dcloud_weex_.postMessage=function(s){try{var o=(typeof s==='string')?JSON.parse(s):s;post(o);}catch(e){try{post({data:s});}catch(_e){}}};};install();if(!window.__aimcbdNativeBridgeKeep){window.__aimcbdNativeBridgeKeep=1;var n=0;var t=setInterval(function(){install();if(++n>=24)clearInterval(t);},500);}window.__aimcbdNativeBridge=1;})();"
