/*
 * Connects a native web view to a UniNativeViewElement. The constructor creates the
 * implementation, registers an activity callback for it, binds its view to the element and links
 * the element back to this wrapper. Callbacks from the implementation become element events such
 * as load, error, message and download. The other methods forward to the implementation through a
 * nullable reference, so after destroy they do nothing and contentHeight reads 0. destroy
 * unregisters the activity callback before releasing the implementation.
 */
package uts.sdk.modules.DCloudUniWebView

import android.net.Uri
import android.view.View
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uO
import io.dcloud.uts.includes
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.slice
import io.dcloud.uts.toString

open class NativeWebView(element: UniNativeViewElement) {
	var webViewImpl: NativeWebViewImpl? = null;
	private var activityCallback:WebViewActivityCallback? = null;
	init {
		// getAndroidActivity is asserted non-null, so construction throws if the element has no
		// activity.
		webViewImpl = NativeWebViewImpl(element.getAndroidActivity()!!)
		activityCallback = WebViewActivityCallback(webViewImpl!!)
		UTSAndroid.onActivityCallback(activityCallback!!)
		element.bindAndroidView(webViewImpl!! as View)
		(element as UniWebViewElement).setNativeWebView(this)
		// 向上查找到 BODY 元素作为渲染容器
		var parent:UniElement = element
		// Climbs to the BODY ancestor, or to the topmost ancestor if none is named BODY, and uses
		// its Android view as the render container.
		while (parent!!.parentElement != null && parent!!.tagName != "BODY") {
			parent = parent.parentElement!!
		}
		webViewImpl!!.mRenderContainer = parent.getAndroidView()
		webViewImpl?.setEventCallback(object : EventCallback {
			override fun onError(errCode:Number, errMsg:String, fullUrl:String) {
				var url:String = fullUrl;
				if (!url.startsWith("file://")) {
					var uri:Uri  = Uri.parse(fullUrl);
					url = uri.getScheme() + "://" + uri.getAuthority();
				}
				val event = UniNativeViewEvent("error", _uO("errSubject" to "", "errCode" to errCode, "errMsg" to errMsg, "url" to url, "fullUrl" to fullUrl, "src" to fullUrl));
				(element as UniWebViewElement).dispatchEvent("error", event as UniEvent);
			}

			override fun onLoading(url:String) {
				val event = UniNativeViewEvent("loading", _uO("url" to url, "src" to url,));
				(element as UniWebViewElement).dispatchEvent("loading", event as UniEvent);
			}

			// Each completed load dispatches two events, load and then loaded, with the same
			// payload.
			override fun onLoad(url:String) {
				var event = UniNativeViewEvent("load", _uO("url" to url, "src" to url,));
				(element as UniWebViewElement).dispatchEvent("load", event as UniEvent);
				event = UniNativeViewEvent("loaded", _uO("url" to url, "src" to url,));
				(element as UniWebViewElement).dispatchEvent("loaded", event as UniEvent);
			}

			override fun onDownload(url:String, userAgent:String, contentDisposition:String, mimetype:String, contentLength:Number) {
				val event = UniNativeViewEvent("download", _uO("url" to url, "userAgent" to userAgent, "contentDisposition" to contentDisposition, "mimetype" to mimetype, "contentLength" to contentLength,));
				(element as UniWebViewElement).dispatchEvent("download", event as UniEvent);
			}

			override fun onMessage(params:String, type:Number) {
				// Type 1 wraps the parsed object's data field in a one-element array, using an
				// empty object when the parse result is null or has no data. Type 2 passes the
				// whole parsed object as onWebViewServiceMessage. Any other type is dropped.
				if (numberEquals(type, 1)) {
					val `data` = JSON.parseObject(params)?.getJSON("data") ?: _uO();
					val event = UniNativeViewEvent("message", _uO("data" to UTSArray.of(`data`)));
					(element as UniWebViewElement).dispatchEvent("message", event as UniEvent);
				} else if (numberEquals(type, 2)) {
					val `data` = JSON.parseObject(params);
					val event = UniNativeViewEvent("onWebViewServiceMessage", _uO("data" to `data`,));
					(element as UniWebViewElement).dispatchEvent("onWebViewServiceMessage", event as UniEvent);
				}
			}

			override fun onContentHeightChange(height:Number) {
				val event = UniNativeViewEvent("contentheightchange", _uO("height" to height,));
				(element as UniWebViewElement).dispatchEvent("contentheightchange", event as UniEvent);
			}

			override fun onConsoleMessage(message:String, lineNumber:Number, sourceId:String) {
				if (sourceId.startsWith("file://")) {
					if (sourceId.includes("/hybrid")) {
						console.log(message + " at " + sourceId.slice(sourceId.indexOf("hybrid")) + ":" + lineNumber.toString(10));
					} else if (sourceId.includes("/static")) {
						console.log(message + " at " + sourceId.slice(sourceId.indexOf("static")) + ":" + lineNumber.toString(10));
					}
				}
			}
		});
	}

	fun setSrc(src:String?) {
		if (src != null) {
			webViewImpl?.loadUrl(src!!);
		}
	}

	/**
	 * Accepts either a WebViewStyles or a plain JSON object. A progress object turns the bar on
	 * with its color, a boolean only toggles the bar, and any other value leaves the style
	 * unchanged.
	 */
	fun setWebViewStyles(styles:Any) {
		if (styles is WebViewStyles) {
			val progress = styles.progress;
			if (progress is WebViewProgressStyles) {
				webViewImpl?.setProgressStyle(true, progress.color);
			} else if (UTSAndroid.`typeof`(progress) == "boolean") {
				webViewImpl?.setProgressStyle(progress as Boolean);
			}
		} else if (styles is UTSJSONObject) {
			val progress = styles.get("progress");
			if (progress is UTSJSONObject) {
				webViewImpl?.setProgressStyle(true, progress.getString("color"));
			} else if (UTSAndroid.`typeof`(progress) == "boolean") {
				webViewImpl?.setProgressStyle(progress as Boolean);
			}
		}
	}

	fun setHorizontalScrollBarAccess(access:Boolean) {
		webViewImpl?.setHorizontalScrollBarAccess(access);
	}

	fun setVerticalScrollBarAccess(access:Boolean) {
		webViewImpl?.setVerticalScrollBarAccess(access);
	}

	fun setBounces(enable:Boolean) {
		webViewImpl?.enableBounces(enable);
	}

	fun setNestedScroll(type:String) {
		webViewImpl?.setNestedScroll(type);
	}

	fun setAssociativeContainer(type:String) {
		webViewImpl?.setAssociativeContainer(type);
	}

	fun setDarkMode(enable:Boolean) {
		webViewImpl?.enableDarkMode(enable);
	}

	fun setDisableUserSelectMenu(disable:Boolean) {
		webViewImpl?.disableUserSelectMenu(disable);
	}

	fun back() {
		webViewImpl?.back();
	}

	fun forward() {
		webViewImpl?.forward();
	}

	fun reload() {
		webViewImpl?.reload();
	}

	fun stop() {
		webViewImpl?.stop();
	}

	fun evalJS(js:String) {
		webViewImpl?.evalJS(js);
	}

	fun loadData(options:UniWebViewElementLoadDataOptions) {
		webViewImpl?.loadData(options);
	}

	val contentHeight: Number
		get() = webViewImpl?.getContentHeight() ?: 0;

	/**
	 * The callback is unregistered and destroyed before the implementation. The reference is then
	 * cleared, so later calls through this wrapper are skipped.
	 */
	fun destroy() {
		activityCallback?.let {
			UTSAndroid.offActivityCallback(it)
			it.destroy()
			activityCallback = null;
		}
		webViewImpl?.destroy();
		webViewImpl = null;
		UTSAndroid.destroyInstance(this);
	}
}
