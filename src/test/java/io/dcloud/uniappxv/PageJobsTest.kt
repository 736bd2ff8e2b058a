/*
 * Launches the app under Robolectric and checks page-level jobs from two sides: the calls into
 * JSCBridge, Bridge and UTSBridge that the engine and app code make, and the views, page manager
 * and app state those calls leave behind. Answers to the engine are read back from ShadowJSCBridge
 * and ShadowBridge, whose records are cleared before every test. Most tests use launch, which
 * idles only the main looper. Tests that need the page's frames use Engine.start, which also
 * clears the frame loop's statics and idles the element and DOM threads. Effects are asserted
 * after idling, once posted work has run.
 */
package io.dcloud.uniappxv

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniapp.extapi.getLaunchOptionsSync
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.AppThemeUtil
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shadows.ShadowBridge
import shadows.ShadowJSCBridge
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The page-level jobs of the started app, reached as the engine reaches them (JSCBridge) and as app code does. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * Both shadows' records start empty in every test, so a single() or a count sees only that
     * test's calls.
     */
    @Before
    fun forgetWhatReachedTheEngine() {
        ShadowJSCBridge.reset()
        ShadowBridge.reset()
    }

    /**
     * Runs only main-looper work due within one second; unlike Engine.idle, it leaves the element
     * and DOM loopers alone.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Builds UniAppActivity through setup and idles so the app and its entry page exist; it
     * returns the activity, not its controller.
     */
    private fun launch(): UniAppActivity {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        idle()
        return launcher
    }

    // ---- quit, restart, page stack, launch options ----

    @Test
    fun quitClosesThePagesAndTheLauncher() {
        val launcher = launch()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        // The call answers true at once; teardown is checked only after idling.
        assertTrue(JSCBridge.quitAppInKotlin(app.id))
        idle()
        assertEquals(AppState.DESTROYED, app.state.get())
        assertTrue(launcher.isFinishing)
        assertTrue(page.destroyed.get())
        // Quitting also empties the page manager's map of pages.
        assertTrue(app.pageManager.pagesById.isEmpty())
    }

    @Test
    fun restartTearsDownAndStartsTheAppAgainInTheLauncher() {
        val launcher = launch()
        val old = HostEngine.currentApp!!
        val oldPage = old.pageManager.topPage()!!
        // The call answers a positive number; after idling, a new app object with the same id
        // replaces the old one.
        assertTrue(JSCBridge.restartAppInKotlin(old.id, "pages/index/index") > 0)
        idle()
        val app = HostEngine.currentApp!!
        assertNotSame(old, app)
        assertEquals(old.id, app.id)
        assertEquals(AppState.DESTROYED, old.state.get())
        assertTrue(oldPage.destroyed.get())
        // The launcher survives a restart and shows the new entry page as its content's first
        // child.
        assertFalse(launcher.isFinishing)
        val page = app.pageManager.topPage()!!
        assertEquals("pages/index/index", page.pageUrl)
        assertSame(page, launcher.page)
        assertSame(page.pageView, launcher.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test
    fun thePageStackAndTheLaunchOptionsComeFromTheEngine() {
        launch()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        @Suppress("UNCHECKED_CAST")
        val pages = getCurrentPages.call() as List<UniPage>
        assertEquals(listOf<UniPage>(page), pages.toList())
        assertEquals("pages/index/index", getLaunchOptionsSync.call().getString("path"))
    }

    // ---- dialog pages ----

    @Test
    fun aDialogPageOpensOverItsPageAndClosesBackToIt() {
        launch()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        // Dialog page 50 is created with an empty style and names the entry page as its parent
        // page.
        assertTrue(JSCBridge.createDialogPageInKotlin(app.id, 50, "pages/dialog/dialog", "{}", page.pageId))
        assertTrue(JSCBridge.showPageInKotlin(app.id, 50, null, 3))
        idle()
        val dialog = app.findPageById(50) as PageDialog
        assertSame(dialog, app.pageManager.topPage())
        assertTrue(dialog.dialog!!.isShowing)
        // The dialog page's view is the first child of the dialog window's content, not of the
        // activity's.
        assertSame(dialog.pageView, dialog.dialog!!.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertSame(page, dialog.parentPage)
        assertEquals(listOf<UniPage>(dialog), page.dialogPages.toList())
        assertEquals(listOf(3), ShadowJSCBridge.notified("ShowPageResult").map { it.args[2] })

        // Closing answers through ClosePageResult with id 4 and removes the page from the app and
        // from its parent's dialog list.
        assertTrue(JSCBridge.closePageInKotlin(app.id, 50, null, 4))
        idle()
        assertSame(page, app.pageManager.topPage())
        assertTrue(dialog.destroyed.get())
        assertNull(app.findPageById(50))
        assertTrue(page.dialogPages.isEmpty())
        assertEquals(listOf(4), ShadowJSCBridge.notified("ClosePageResult").map { it.args[2] })
    }

    @Test
    fun theDialogPageModuleOpensAndClosesThroughTheEngine() {
        launch()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        val results = ArrayList<String>()
        // Wraps a recorder of the callback's errMsg in a UTSCallback with the given id, so each
        // outcome shows up in results in order.
        fun record(id: Int) = UTSCallback({ args -> results.add((args[0] as io.dcloud.uniapp.extapi.AsyncApiResult).errMsg) }, id)
        // Method index 1 with a url opens a dialog page and returns it directly; below, index 0
        // with dialogPage closes it.
        val opened = UTSBridge.invokeUTSMethod(
            "_uni-dialogPage", 1, arrayOf(UTSJSONObject(mapOf("url" to "pages/dialog/dialog", "success" to record(1))))
        ) as PageDialog
        idle()
        assertSame(opened, app.pageManager.topPage())
        assertSame(page, opened.parentPage)
        assertTrue(opened.dialog!!.isShowing)
        assertEquals(listOf("openDialogPage:ok"), results)

        UTSBridge.invokeUTSMethod("_uni-dialogPage", 0, arrayOf(UTSJSONObject(mapOf("dialogPage" to opened, "complete" to record(2)))))
        idle()
        assertSame(page, app.pageManager.topPage())
        assertTrue(opened.destroyed.get())
        assertEquals(listOf("openDialogPage:ok", "closeDialogPage:ok"), results)

        // no dialog page left to close: the engine answers fail
        UTSBridge.invokeUTSMethod("_uni-dialogPage", 0, arrayOf(UTSJSONObject(mapOf("fail" to record(3)))))
        assertEquals("closeDialogPage:fail dialog page not found", results.last())
    }

    /**
     * Opens the dialog page with no callbacks, for tests that only need the page itself.
     */
    private fun openDialogPage() =
        UTSBridge.invokeUTSMethod("_uni-dialogPage", 1, arrayOf(UTSJSONObject(mapOf("url" to "pages/dialog/dialog")))) as PageDialog

    @Test
    fun aDialogPageOpenedOverAnotherHangsOnThePage() {
        val page = Engine.start() // no frames left over: the page gets ready and shows its dialog pages
        val first = openDialogPage()
        idle()
        assertSame(first, page.app.pageManager.topPage())
        // The second dialog page opens while the first is on top, yet its parent is still the
        // page, and page.dialogPages keeps the opening order.
        val second = openDialogPage()
        idle()
        assertSame(page, second.parentPage)
        assertEquals(listOf<UniPage>(first, second), page.dialogPages.toList())
    }

    @Test
    fun theBackKeyClosesTheDialogPageOnTop() {
        val page = Engine.start()
        val dialog = openDialogPage()
        idle()
        @Suppress("DEPRECATION")
        dialog.dialog!!.onBackPressed()
        idle()
        assertTrue(dialog.destroyed.get())
        assertSame(page, page.app.pageManager.topPage())
        assertTrue(page.dialogPages.isEmpty())
    }

    // ---- snapshots, fonts, timers ----

    @Test
    fun theViewIsSavedToATempPngOfItsSize() {
        launch()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        // 7 is an id the notification echoes; the arguments are app id, page id, 7, true, then the
        // path of the PNG at index 4.
        assertTrue(JSCBridge.viewToTempFilePathInKotlin(app.id, page.pageId, null, 7))
        idle()
        val result = ShadowJSCBridge.notified("ViewToTempFilePathResult").single()
        assertEquals(listOf(app.id, page.pageId, 7, true), result.args.subList(0, 4))
        val png = ImageIO.read(File(result.args[4] as String))
        // The PNG has the page view's size in px.
        assertEquals(page.pageView.width, png.width)
        assertEquals(page.pageView.height, png.height)
    }

    @Test
    fun aFontLoadsFromTheAppsAssetsAndAMissingOneIsReportedFailed() {
        launch()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        // An app-level font (id 1) and a page-level font (id 2); the second file does not exist.
        assertTrue(JSCBridge.loadFontFaceInKotlin(app.id, 1, "glyphless", "/static/fonts/glyphless.ttf"))
        assertTrue(JSCBridge.loadPageFontFaceInKotlin(app.id, page.pageId, 2, "missing", "/static/fonts/missing.ttf"))
        idle()
        assertEquals(listOf(app.id, 1, true), ShadowJSCBridge.notified("LoadFontFaceResult").single().args.subList(0, 3))
        // The loaded face is kept in the app's lazyMap under its family name.
        assertNotNull(app.lazyMap.value["glyphless"])
        val failed = ShadowJSCBridge.notified("PageLoadFontFaceResult").single().args
        // The failure reaches the engine as false with the code 200001, and nothing is stored
        // under "missing".
        assertEquals(listOf(app.id, page.pageId, 2, false, 200001), failed.subList(0, 5))
        assertFalse(page.getFontsMap().containsKey("missing"))
        // the failed family loads from another source
        assertTrue(JSCBridge.loadPageFontFaceInKotlin(app.id, page.pageId, 3, "missing", "/static/fonts/glyphless.ttf"))
        idle()
        assertNotNull(page.getFontsMap()["missing"])
    }

    @Test
    fun aTimerFiresOnceAndACancelledOneNot() {
        launch()
        val app = HostEngine.currentApp!!
        // Timers 1 and 2 get the same delay, and 2 is cancelled before any looper runs, so only 1
        // fires.
        Bridge.scheduleJSTimer(app.id, 1, 100, false)
        Bridge.scheduleJSTimer(app.id, 2, 100, false)
        Bridge.cancelJSTimer(app.id, 2)
        Bridge.scheduleJSAnimationFrame(app.id)
        // Two idles, one second each, give the timer and the animation frame time to fire;
        // ShadowBridge records each firing.
        idle()
        idle()
        assertEquals(listOf(1), ShadowBridge.firedTimers.toList())
        assertEquals(1, ShadowBridge.animationFrames.get())
    }

    // ---- navigation bar and status bar ----

    @Test
    fun theNavigationBarDrawsThePageStyleAndTheEngineChangesIt() {
        val launcher = launch()
        val app = HostEngine.currentApp!!
        val style = """{"navigationBarTitleText":"Detail","navigationBarBackgroundColor":"#007AFF","navigationBarTextStyle":"white"}"""
        // Page 60 gets a title, a background colour and the white text style.
        assertTrue(JSCBridge.createPageInKotlin(app.id, 60, "pages/detail/detail", style))
        assertTrue(JSCBridge.showPageInKotlin(app.id, 60, null, 0))
        // Showing the page starts UniPageActivity through an intent; Robolectric only records that
        // intent, so the test builds the activity from it.
        Robolectric.buildActivity(UniPageActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        idle()
        // Work posted to the DOM thread runs before the bar is read.
        shadowOf(ThreadManager.domThread.looper).idle()
        val bar = (app.findPageById(60) as UniPageImpl2).pageView.navigationBar!!
        assertEquals("Detail", bar.title)
        assertEquals(Color.WHITE, bar.titleColor)
        assertEquals(Color.parseColor("#007AFF"), (bar.background as ColorDrawable).color)
        // the body lies below the bar, down to the page's bottom
        val pageView = (app.findPageById(60) as UniPageImpl2).pageView
        // The body view starts at the bar's bottom and ends at the page view's height.
        assertEquals(listOf(bar.bottom, pageView.height), listOf(pageView.bodyView.top, pageView.bodyView.bottom))
        // the page's status bar height and safe area reached the engine when the page was shown
        assertTrue(ShadowJSCBridge.notified("PageStatusBarHeightChanged").any { it.args[1] == 60 })
        assertTrue(ShadowJSCBridge.notified("PageSafeAreaInsetsChanged").any { it.args[1] == 60 })

        // A whole style update redraws the bar at once, with no idle: title, black text for
        // "black", white background.
        assertTrue(JSCBridge.updatePageStyleInKotlin(app.id, 60, """{"navigationBarTitleText":"Changed","navigationBarBackgroundColor":"#FFFFFF","navigationBarTextStyle":"black"}"""))
        assertEquals("Changed", bar.title)
        assertEquals(Color.BLACK, bar.titleColor)
        assertEquals(Color.WHITE, (bar.background as ColorDrawable).color)
        // an update of the title alone: the page's style is still the whole
        assertTrue(JSCBridge.updatePageStyleInKotlin(app.id, 60, """{"navigationBarTitleText":"Orders (3)"}"""))
        assertEquals("#FFFFFF", JSONObject(JSCBridge.getPageStyleInKotlin(app.id, 60)).optString("navigationBarBackgroundColor"))

        // a custom navigation style has no bar
        assertTrue(JSCBridge.createPageInKotlin(app.id, 61, "pages/custom/custom", """{"navigationStyle":"custom"}"""))
        assertNull((app.findPageById(61) as UniPageImpl2).pageView.navigationBar)
    }

    // ---- theme ----

    @Test
    fun theAppFollowsTheSystemIntoTheDarkThemeAndTheEngineAppliesItsStyle() {
        AppThemeUtil.setThemeMode("__UNI__0A1B2C3", -1) // the user chose to follow the system
        val controller = Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
        val app = HostEngine.currentApp!!
        val page = app.pageManager.topPage()!!
        // With the setting above and the default configuration, getAppTheme answers 2 and the app
        // is not dark.
        assertEquals(2, JSCBridge.getAppThemeInKotlin(app.id))
        assertFalse(JSCBridge.isDarkThemeInKotlin(app.id))

        val night = Configuration(controller.get().resources.configuration)
        // Clears the night bits of uiMode, then sets night-yes, and leaves the other uiMode bits
        // as they were.
        night.uiMode = (night.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        controller.configurationChange(night)
        assertSame(page, controller.get().page) // handled in place: the page stays
        assertTrue(JSCBridge.isDarkThemeInKotlin(app.id))

        // the engine answers with the page's dark style
        val dark = io.dcloud.uts.Map<String, Any?>().apply {
            put("navigationBarBackgroundColor", "#000000"); put("navigationBarTextStyle", "white"); put("backgroundColor", "#111111")
        }
        // The map's three style values reach the bar's background, the bar's title colour and the
        // page view's background.
        assertTrue(JSCBridge.applyThemeInKotlin(app.id, page.pageId, dark, null))
        assertEquals(Color.BLACK, (page.pageView.navigationBar!!.background as ColorDrawable).color)
        assertEquals(Color.WHITE, page.pageView.navigationBar!!.titleColor)
        assertEquals(Color.parseColor("#111111"), (page.pageView.background as ColorDrawable).color)
    }

    // ---- tab bar ----

    private fun launchTabBarApp(): UniTabBarPageImpl {
        // The default app id is saved so the finally block can restore it, even if launch throws,
        // and the following tests start the usual app.
        val appId = APKConfig.DEFAULT_APPID
        APKConfig.DEFAULT_APPID = "__UNI__7AB0001" // the tab-bar variant, as a build's DCLOUD_UNI_APPID names it
        val launcher = try { launch() } finally { APKConfig.DEFAULT_APPID = appId }
        // In the tab-bar app, the launcher's page is the tab bar page, and the first tab's page
        // hangs under it.
        return launcher.page as UniTabBarPageImpl
    }

    @Test
    fun aTabBarAppStartsOnItsFirstTabSwitchesShowsABadgeAndATapReachesTheEngine() {
        val tabBar = launchTabBarApp()
        val app = HostEngine.currentApp!!
        val home = app.pageManager.topPage()!!
        assertEquals("pages/home/home", home.pageUrl)
        assertSame(tabBar, home.parentPage)
        // The bar starts with two items whose texts come from the app's tab bar config.
        assertEquals(listOf("Home", "Mine"), tabBar.tabBarView.tabItemViews.map { it.tabTextView.text.toString() })

        // a tap on the second item reaches the engine, which opens that tab's page and switches to it
        tabBar.tabBarView.tabItemViews[1].performClick()
        idle()
        // The tap reaches the engine as one TabBarEvent with the tab bar page id and 1, 1 as its
        // second to fourth arguments; the tab's page is not opened by the tap itself.
        assertEquals(listOf(tabBar.pageId, 1, 1), ShadowJSCBridge.notified("TabBarEvent").single().args.subList(1, 4))
        // The engine's answer: page 80 is created, appended to the bar by its id as a string, and
        // selected as index 1.
        assertTrue(JSCBridge.createPageInKotlin(app.id, 80, "pages/mine/mine", "{}"))
        assertTrue(JSCBridge.appendTabBarItemInKotlin(app.id, tabBar.pageId, "80"))
        assertTrue(JSCBridge.switchTabBarSelectInKotlin(app.id, tabBar.pageId, "80", 1))
        assertEquals(80, app.pageManager.topPage()!!.pageId)
        assertEquals(1, tabBar.selectionState.selectedIndex)

        // a badge on the first item, then a red dot instead; the bar hidden
        assertTrue(JSCBridge.setTabBarBadgeInKotlin(app.id, tabBar.pageId, 0, "3"))
        val badge = tabBar.tabBarView.tabItemViews[0].itemBadgeView
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
        assertTrue(JSCBridge.removeTabBarBadgeInKotlin(app.id, tabBar.pageId, 0))
        // Removing the badge makes it INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.visibility)
        assertTrue(JSCBridge.setTabBarRedDotVisibleInKotlin(app.id, tabBar.pageId, 0, true))
        // The red dot replaces the badge in the selection state of item 0.
        assertEquals(RedDotVisible, tabBar.selectionState.items[0].badge)
        assertTrue(JSCBridge.setTabBarVisibleInKotlin(app.id, tabBar.pageId, false, false))
        assertFalse(tabBar.selectionState.visible)
    }

    @Test
    fun theEngineUpdatesRestylesAndRemovesTabBarItems() {
        val tabBar = launchTabBarApp()
        val app = HostEngine.currentApp!!
        val home = app.pageManager.topPage()!!
        val items = tabBar.tabBarView.tabItemViews
        // the second item's text (mask 2) changed, then the item hidden (mask 16)
        assertTrue(JSCBridge.updateTabBarItemInKotlin(app.id, tabBar.pageId, 1, 2, null, "Me", null, null, false, arrayOfNulls(4), 0f))
        assertEquals("Me", items[1].tabTextView.text.toString())
        assertEquals(View.VISIBLE, items[1].visibility)
        // With mask 16, the null text is ignored and "Me" stays; only the fields in the mask take
        // effect.
        assertTrue(JSCBridge.updateTabBarItemInKotlin(app.id, tabBar.pageId, 1, 16, null, null, null, null, false, arrayOfNulls(4), 0f))
        assertEquals("Me", items[1].tabTextView.text.toString())
        assertEquals(View.GONE, items[1].visibility)

        // the colour of unselected items (mask 1) and the background (mask 4); the selected colour stays
        val selected = items[0].tabTextView.currentTextColor
        // The mask 1 or 4 applies only the unselected colour and the background, so the selected
        // item keeps the colour saved above even though other colours are passed.
        assertTrue(JSCBridge.updateTabBarStyleInKotlin(
            app.id, tabBar.pageId, 1 or 4, "#FF0000", "#00FF00", "#000000", null, null, null,
            0f, 0f, 0f, 0f, null, 0, arrayOfNulls(5), FloatArray(3)
        ))
        assertEquals(Color.RED, items[1].tabTextView.currentTextColor)
        assertEquals(selected, items[0].tabTextView.currentTextColor)
        assertEquals(Color.BLACK, tabBar.tabBarBackgroundColor)

        // the first tab's page leaves the bar
        assertTrue(JSCBridge.removeTabBarItemInKotlin(app.id, tabBar.pageId, home.pageId.toString()))
        assertNull(home.parentPage)
        assertNull(home.pageView.parent)
        // A tab bar page id that does not exist answers false.
        assertFalse(JSCBridge.removeTabBarItemInKotlin(app.id, 9999, home.pageId.toString()))
    }
}
