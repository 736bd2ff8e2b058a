package uts.sdk.modules.aimcbdNativeWebview

import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.bindElementNativeView
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** aimcbd-native-webview as the app's JavaScript calls it, on a native-view element of the started app's page. */
@RunWith(RobolectricTestRunner::class)
class NativeWebViewTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("aimcbd-native-webview", methodId, arrayOf(*args))

    @Test
    fun aWebViewLoadsALocalPageAndReportsItLoaded() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        val element = page.createNativeViewElement()
        // the engine's part: the element gets its native view when it is laid out
        element.bindElementNativeView(page.createNativeCustomView() as UniNativeBaseView, page)
        val loaded = ArrayList<Any?>()
        // Method 0 makes the web view for the element and returns its instance id. onLoad gets the
        // loaded URL.
        val id = call(0, element, _uO("onLoad" to UTSCallback({ args -> loaded.add(args[0]) }, 1))) as Int
        val view = UTSBridge.getJavaScriptClassInstance(id) as NativeWebView
        // This is a file in the app's own assets, loaded exactly as given.
        val url = "file:///android_asset/apps/__UNI__0A1B2C3/www/manifest.json"
        call(3, view, url)
        // The element's Android view is a FrameLayout, and the WebView is its first child.
        val webView = element.getAndroidView<FrameLayout>()!!.getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // the page finishes as the system WebView reports it: the bridge script goes in and the listener hears the load
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(listOf<Any?>(url), loaded)
        // The bridge script is the last script evaluated, and it goes in when the page finishes.
        assertEquals(BRIDGE_JS, shadowOf(webView).lastEvaluatedJavascript)
    }
}
