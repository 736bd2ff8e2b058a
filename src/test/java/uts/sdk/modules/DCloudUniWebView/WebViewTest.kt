/*
 * Drives the `_uni-web-view` module through UTSBridge.invokeUTSMethod by numeric method id,
 * against web-view elements built on an Engine page under Robolectric. Each test creates the
 * element, renders it, appends it to the body and calls method 15 with it, then reads the
 * element's Android WebView. Robolectric's WebView runs no page, so the tests check what the
 * module handed to the WebView (the last loaded URL and the last evaluated script) and fire the
 * WebViewClient callbacks themselves. Lookups by id go through method 33, createWebviewContext and
 * createWebViewContext, including one for an element inside a dialog page.
 */
package uts.sdk.modules.DCloudUniWebView

import android.webkit.WebView
import io.dcloud.uniapp.extapi.createWebViewContext
import io.dcloud.uniapp.extapi.createWebviewContext
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.PageDialog
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A `web-view` element and its native web view as the web-view component's JavaScript makes them (`_uni-web-view`). */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * Spreads the varargs into a new array, so each test passes the module's arguments by
     * position.
     */
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-web-view", methodId, arrayOf(*args))

    @Test
    fun aWebViewLoadsALocalPageAndEvalJsReachesIt() {
        val page = Engine.start()
        val element = page.createCustomNativeElement("web-view", false) as UniWebViewElement
        // Rendered before it joins the body; the Android view read below comes from this element.
        Engine.render(page, element)
        page.getBodyElement().appendChild(element)
        val events = ArrayList<Pair<String, Any?>>()
        // Records each loading and load event with the src from its detail, so both the order of
        // the two events and their URLs are checked.
        for (type in listOf("loading", "load")) element.addEventListener<UniNativeViewEvent, Unit>(type) { events.add(it.type to it.detail["src"]) }
        // Method 15 answers an Int id, and getJavaScriptClassInstance turns it back into the
        // object that method 16 takes as its receiver.
        val native = UTSBridge.getJavaScriptClassInstance(call(15, element) as Int)
        // Method 16 gets a path inside the app, not a URL; the assertions below check which URL
        // the WebView was given for it.
        call(16, native, "/hybrid/html/local.html")
        // Engine.idle runs the queued work, so the load has reached the WebView before it is read.
        Engine.idle()

        val webView = element.getAndroidView<WebView>()
        val url = shadowOf(webView).lastLoadedUrl
        // the app's www is in its assets, which a WebView reads at file:///android_asset/
        val asset = url.removePrefix("file:///android_asset/")
        assertTrue(url, webView.context.assets.open(asset).reader().readText().contains("A local page of the app"))
        // Robolectric's WebView renders nothing: the page's start and end come as a WebView reports them
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(listOf("loading" to url, "load" to url), events)

        // Method 9, called on the element itself, passes the script to the WebView unchanged, and
        // the shadow records it.
        call(9, element, "document.getElementById('text').textContent")
        assertEquals("document.getElementById('text').textContent", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun aWebViewContextIsFoundByTheWebViewsId() {
        val page = Engine.start()
        val element = page.createCustomNativeElement("web-view", false) as UniWebViewElement
        // The id set here is what method 33 and createWebviewContext look the element up by.
        element.id = "web"
        Engine.render(page, element)
        page.getBodyElement().appendChild(element)
        // Method 15 is called as in the first test, but the id it answers is not used here.
        call(15, element)
        val webView = shadowOf(element.getAndroidView<WebView>())

        // Method 33 finds the context by id and answers an instance id; method 39 on that context
        // evaluates the script in this element's WebView.
        call(39, UTSBridge.getJavaScriptClassInstance(call(33, "web") as Int), "history.length")
        assertEquals("history.length", webView.lastEvaluatedJavascript)
        // The Kotlin API reaches the same WebView as the bridge call above.
        createWebviewContext("web", null)!!.evalJS("document.title")
        assertEquals("document.title", webView.lastEvaluatedJavascript)
        // An id with no element gives null from both lookups.
        assertNull(call(33, "none"))
        assertNull(createWebviewContext("none", null))
    }

    @Test
    fun aWebViewInADialogPageOverThePageIsFoundByItsId() {
        Engine.start()
        // Method 1 of `_uni-dialogPage` opens a dialog page over the page that Engine.start made,
        // and answers it as a PageDialog.
        val dialog = UTSBridge.invokeUTSMethod("_uni-dialogPage", 1, arrayOf(UTSJSONObject(mapOf("url" to "pages/dialog/dialog")))) as PageDialog
        // Idled so the dialog page is set up before any element is created on it.
        Engine.idle()
        val element = dialog.createCustomNativeElement("web-view", false) as UniWebViewElement
        element.id = "dlg-web"
        Engine.render(dialog, element)
        dialog.getBodyElement().appendChild(element)
        call(15, element)

        // not on the page itself: the page's querySelector finds nothing, and the top dialog page is looked in
        createWebViewContext("dlg-web", null)!!.evalJS("document.title")
        // The script reached the WebView of the element inside the dialog.
        assertEquals("document.title", shadowOf(element.getAndroidView<WebView>()).lastEvaluatedJavascript)
    }
}
