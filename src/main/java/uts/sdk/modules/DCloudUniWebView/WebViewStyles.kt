package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uts.UTSObject

/** The web-view's `webview-styles`: its progress bar, shown (true, or its styles) or not. */
open class WebViewStyles(
	open var progress: Any? = null
) : UTSObject()

open class WebViewProgressStyles(
	open var color: String? = null
) : UTSObject()
