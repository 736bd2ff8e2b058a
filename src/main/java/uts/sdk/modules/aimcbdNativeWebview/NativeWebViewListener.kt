package uts.sdk.modules.aimcbdNativeWebview

import io.dcloud.uts.UTSObject

/** NativeWebView 的事件回调集合 */
open class NativeWebViewListener(
	/** 开始加载 */
	open var onLoading: ((url: String) -> Unit)? = null,
	/** 加载完成 */
	open var onLoad: ((url: String) -> Unit)? = null,
	/** 加载失败 */
	open var onError: ((url: String, message: String) -> Unit)? = null,
	/** JS postMessage */
	open var onMessage: ((payload: String) -> Unit)? = null,
	/** 加载进度 */
	open var onProgress: ((progress: Number) -> Unit)? = null,
) : UTSObject()
