/*
 * Starts the app under Robolectric by building UniAppActivity, or UniLaunchProxyActivity for a
 * link, then idling the main looper for a second so that delayed startup work runs. Every test
 * reads the started app from HostEngine.currentApp and checks its pages, its pending link, its
 * page activities, its back key or its modules. Robolectric records the activities an activity
 * starts instead of launching them, so the tests build the next activity from the recorded intent
 * themselves.
 */
package io.dcloud.uniappxv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app started as Android starts it: the manifest's application, then its launcher activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * idleFor runs tasks posted with delays of up to one second, not only those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun launch(): UniAppActivity {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        idle()
        return launcher
    }

    @Test
    fun theEntryPageIsShownInTheLauncher() {
        val launcher = launch()
        // launch leaves the started app in this static field, and each test reads it right after
        // its own launch.
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        assertEquals("pages/index/index", page.pageUrl)
        assertSame(page, launcher.page)
        // The page's view is the first child of the content frame.
        assertSame(page.pageView, launcher.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // laid out by the engine at the body's size, the page is ready
        assertTrue(page.pageReady)
    }

    @Test
    fun aColdStartFromALinkKeepsTheLinkAsTheAppsScheme() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("barsapp://open/detail?id=7"))
        val proxy = Robolectric.buildActivity(UniLaunchProxyActivity::class.java, link).setup().get()
        // The proxy only records a start of UniAppActivity with the link, and that recorded intent
        // is built by hand here.
        Robolectric.buildActivity(UniAppActivity::class.java, shadowOf(proxy).nextStartedActivity).setup()
        idle()
        // The full link, with its path and query, is kept as the scheme.
        assertEquals("barsapp://open/detail?id=7", JSCBridge.getAppSchemeInKotlin(HostEngine.currentApp!!.id))
    }

    @Test
    fun aLinkHandedToTheRunningAppReachesItsListeners() {
        launch()
        val app = HostEngine.currentApp!!
        val heard = mutableListOf<String>()
        app.addAppEventListener("onShow") { heard.add(it.type) }
        app.pendingNewIntent = PendingNewIntentOptions("barsapp://open/detail?id=8")
        // Running the pending callback fires onShow once and clears pendingNewIntent.
        ActivityTaskHelper.runPendingCallback(app)
        assertEquals(listOf("onShow"), heard)
        assertEquals(null, app.pendingNewIntent)
    }

    @Test
    fun aSecondPageOpensInItsOwnActivityAndClosesBackToTheFirst() {
        val launcher = launch()
        val app = HostEngine.currentApp!!
        val first = app.pageManager.topPage()!!
        // Page id 42 is chosen by the caller. Creating and then showing the page makes the
        // launcher request a UniPageActivity, which is built from that intent below.
        assertTrue(JSCBridge.createPageInKotlin(app.id, 42, "pages/detail/detail", "{}"))
        assertTrue(JSCBridge.showPageInKotlin(app.id, 42, null, 0))
        val intent = shadowOf(launcher).nextStartedActivity
        assertNotNull(intent)
        val second = Robolectric.buildActivity(UniPageActivity::class.java, intent).setup().get()
        idle()
        assertEquals(42, second.page!!.pageId)
        assertEquals(42, app.pageManager.topPage()!!.pageId)

        // the back key: the engine closes the top page
        @Suppress("DEPRECATION")
        second.onBackPressed()
        idle()
        assertTrue(second.isFinishing)
        assertFalse(launcher.isFinishing)
        assertSame(first, app.pageManager.topPage())
        // The closed page is gone from the app, and the first page is on top again.
        assertEquals(null, app.findPageById(42))
    }

    @Test
    fun theBackKeyOnTheFirstPageGoesThroughTheApp() {
        val launcher = launch()
        val app = HostEngine.currentApp!!
        // On the first page the app does not take the back key, so onBackPressed finishes the
        // launcher.
        assertFalse(app.handleBackButton())
        @Suppress("DEPRECATION")
        launcher.onBackPressed()
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun modulesAreRegisteredFromTheStart() {
        launch()
        // Only launch runs before this call, so the module is registered by startup itself; the
        // expected value is that method's fixed output for hello.
        assertEquals("5d41402abc4b2a76b9719d911017c592", UTSBridge.invokeUTSMethod("x-crypto-s", 0, arrayOf("hello")))
    }
}
