/*
 * Builds a frame holding a web view that fills it, with a thin progress bar added after it so the
 * bar draws on top. Settings, a script bridge, a page client and a chrome client are installed
 * once at construction. These forward page starts and finishes, main-frame errors, console lines,
 * downloads and page messages to the callback given through setEventCallback. The public methods
 * wrap web view calls. The host must pass its activity results to handleOnActivityResult for file
 * choosers to finish, and must call destroy last.
 */
package uts.sdk.modules.DCloudUniWebView

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.uniWebView.R

/** The web-view's native view: an [UniInternalWebView] under a progress bar, reporting to its [EventCallback]. */
class NativeWebViewImpl(private val activity: Activity) : FrameLayout(activity) {
	/** The page body's view: a page's full-screen content (video) is shown over it. */
	var mRenderContainer: View? = null
	private val webView = UniInternalWebView(activity)
	/**
	 * The horizontal style draws a flat bar; init sets its range to 0 through 100, which matches
	 * the progress the chrome client reports.
	 */
	private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
	/**
	 * Read at each page start: setProgressStyle(false) keeps the bar hidden for later loads.
	 */
	private var showProgress = true
	/**
	 * Null until setEventCallback and again after destroy; every forward uses ?. so events in
	 * those windows are dropped.
	 */
	private var eventCallback: EventCallback? = null
	/**
	 * At most one file request is pending; it is answered by handleOnActivityResult, by a newer
	 * chooser or by destroy.
	 */
	private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
	/**
	 * Kept so that onHideCustomView can take the full-screen view out of whatever parent it was
	 * given.
	 */
	private var customView: View? = null

	companion object {
		/**
		 * Lets handleOnActivityResult tell the chooser's result apart from the activity's other
		 * results.
		 */
		const val FILE_CHOOSER_REQUEST = 0x5701
		const val PROGRESS_COLOR = "#00FF00"
	}

	init {
		addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
		val density = activity.resources.displayMetrics.density
		// The height is 2 dp in pixels: at density 3 it is 6 px, and at density 1.5 it is 3 px.
		addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, (2 * density).toInt()))
		progressBar.max = 100
		setProgressStyle(true, PROGRESS_COLOR)
		webView.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			allowFileAccess = true
			mediaPlaybackRequiresUserGesture = false
			mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
		}
		webView.addJavascriptInterface(PageBridge(), "__uniapp_x_")
		webView.webViewClient = object : WebViewClient() {
			override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
				// The bar is only shown at a page start, and every page finish hides it whatever
				// showProgress is.
				if (showProgress) progressBar.visibility = View.VISIBLE
				eventCallback?.onLoading(url)
			}

			override fun onPageFinished(view: WebView, url: String) {
				progressBar.visibility = View.GONE
				webView.registerContentHeightObserver()
				eventCallback?.onLoad(url)
			}

			override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
				// Failures of images, scripts and other subresources are ignored; only the main
				// document's error is reported, with the web view's error code.
				if (request.isForMainFrame) eventCallback?.onError(error.errorCode, error.description.toString(), request.url.toString())
			}

			override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
				// The HTTP status, such as 404, becomes errCode; a missing reason phrase is sent
				// as an empty string.
				if (request.isForMainFrame) eventCallback?.onError(errorResponse.statusCode, errorResponse.reasonPhrase ?: "", request.url.toString())
			}
		}
		webView.webChromeClient = object : WebChromeClient() {
			override fun onProgressChanged(view: WebView, newProgress: Int) {
				progressBar.progress = newProgress
			}

			override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
				eventCallback?.onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
				// Returning true marks the line as handled, so the web view does not log it
				// itself.
				return true
			}

			override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
				// An earlier request still waiting is answered with null, as a cancel, before the
				// new one replaces it.
				fileChooserCallback?.onReceiveValue(null)
				fileChooserCallback = filePathCallback
				val chooser = Intent.createChooser(params.createIntent(), activity.getString(R.string.uniappx_webview_choose_an_action))
				activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST)
				// Returning true takes ownership of filePathCallback, which must later be answered
				// once.
				return true
			}

			override fun onShowCustomView(view: View, callback: CustomViewCallback) {
				// With no ViewGroup to host it, the page is told at once that the full-screen view
				// is hidden.
				val container = mRenderContainer as? ViewGroup ?: return callback.onCustomViewHidden()
				customView = view
				container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			}

			override fun onHideCustomView() {
				customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
				customView = null
			}
		}
		webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
			eventCallback?.onDownload(url, userAgent, contentDisposition, mimetype, contentLength)
		}
	}

	/** What the page's script calls: window.__uniapp_x_. */
	private inner class PageBridge {
		@JavascriptInterface
		fun onContentHeightChange(height: Float) {
			// Bridge methods run on a web view background thread, so the height and the callback
			// are handled on the UI thread.
			post {
				webView.mContentHeight = height
				eventCallback?.onContentHeightChange(height)
			}
		}

		@JavascriptInterface
		fun postMessage(params: String, type: Int) {
			post { eventCallback?.onMessage(params, type) }
		}
	}

	fun getAndroidWebView(): WebView = webView

	fun setEventCallback(callback: EventCallback) {
		eventCallback = callback
	}

	/** http(s), file and data URLs load as they are; other paths are the app's (`/hybrid/html/x.html`, `static/…`). */
	fun loadUrl(src: String) {
		val scheme = Uri.parse(src).scheme
		val url = if (scheme == null || scheme.length <= 1) "file://" + UTSAndroid.convert2AbsFullPath(src) else src
		webView.loadUrl(url)
	}

	fun loadData(options: UniWebViewElementLoadDataOptions) {
		// The history URL is null; MIME type and encoding default to text/html and utf-8.
		webView.loadDataWithBaseURL(options.baseURL, options.data, options.mimeType ?: "text/html", options.encoding ?: "utf-8", null)
	}

	fun setProgressStyle(show: Boolean, color: String? = null) {
		showProgress = show
		// Hiding takes effect now; showing waits for the next page start.
		if (!show) progressBar.visibility = View.GONE
		if (color != null) {
			// SRC_IN tints the bar's drawable with the color while keeping its shape.
			progressBar.progressDrawable.setColorFilter(ColorGradientUtils.parseColor(color, Color.GREEN), PorterDuff.Mode.SRC_IN)
		}
	}

	fun setHorizontalScrollBarAccess(access: Boolean) {
		webView.isHorizontalScrollBarEnabled = access
	}

	fun setVerticalScrollBarAccess(access: Boolean) {
		webView.isVerticalScrollBarEnabled = access
	}

	fun enableBounces(enable: Boolean) {
		// OVER_SCROLL_NEVER turns off the edge effect at the scroll ends.
		webView.overScrollMode = if (enable) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
	}

	fun setNestedScroll(type: String) {
		webView.mNestedScrollType = type
	}

	fun setAssociativeContainer(type: String) {
		webView.mAssociativeContainer = type
	}

	@Suppress("DEPRECATION")
	fun enableDarkMode(enable: Boolean) {
		// From API 33 algorithmic darkening is used, on 29 to 32 force dark is used, and below 29
		// nothing changes.
		if (Build.VERSION.SDK_INT >= 33) {
			webView.settings.isAlgorithmicDarkeningAllowed = enable
		} else if (Build.VERSION.SDK_INT >= 29) {
			webView.settings.forceDark = if (enable) WebSettings.FORCE_DARK_AUTO else WebSettings.FORCE_DARK_OFF
		}
	}

	fun disableUserSelectMenu(disable: Boolean) {
		webView.mDisableUserSelectMenu = disable
	}

	fun back() {
		// Does nothing when there is no history entry to go to.
		if (webView.canGoBack()) webView.goBack()
	}

	fun forward() {
		if (webView.canGoForward()) webView.goForward()
	}

	fun reload() = webView.reload()

	fun stop() = webView.stopLoading()

	fun evalJS(js: String) {
		// The script's result is discarded because no callback is given.
		webView.evaluateJavascript(js, null)
	}

	/** The page's content height in CSS px, as its script last reported it. */
	fun getContentHeight(): Number = webView.mContentHeight

	/** A file chooser's answer: the picked files go to the page. */
	fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Results for other request codes are left to their own handlers.
		if (requestCode != FILE_CHOOSER_REQUEST) return
		// parseResult yields null on a cancel; the callback is cleared so the next chooser starts
		// fresh.
		fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
		fileChooserCallback = null
	}

	fun destroy() {
		// A pending chooser is answered with null before the web view goes away.
		fileChooserCallback?.onReceiveValue(null)
		fileChooserCallback = null
		eventCallback = null
		// Views are detached before the web view is destroyed.
		removeAllViews()
		webView.destroy()
	}
}
