/*
 * Drives _uni-theme through the bridge on a launched app: it registers listeners, removes one by
 * the id it returned, sets the app theme with success and fail, and checks that an OS night-mode
 * change reaches the OS theme listener. Every callback appends its argument to heard, so the
 * asserts read events in order.
 */
package uts.sdk.modules.DCloudUniTheme

import android.os.Looper
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** _uni-theme as the JS side calls it, on the started app. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val heard = mutableListOf<Any?>()
    private fun listener(id: Int) = UTSCallback({ heard.add(it[0]) }, id)
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-theme", methodId, arrayOf(*args))

    private fun launch() = Robolectric.buildActivity(UniAppActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun setAppThemeReachesTheAppThemeListenersAndThePage() {
        launch()
        val app = HostEngine.currentApp!!
        call(3, listener(1))
        // Registering returns a number that method 4 takes to remove that listener, so only
        // listener 1 stays.
        val removed = call(3, listener(2)) as Number
        call(4, removed)
        // JSCBridge reports the app's dark state by the app's id: false before the theme is set,
        // true after.
        assertFalse(JSCBridge.isDarkThemeInKotlin(app.id))

        call(2, _uO("theme" to "dark", "success" to listener(3)))
        // There are two entries, from the kept app-theme listener and the success callback, both
        // saying dark; the removed listener adds nothing.
        assertEquals(listOf("dark", "dark"), heard.map { (it as? AppThemeChangeResult)?.appTheme ?: (it as SetAppThemeSuccessResult).theme })
        assertTrue(JSCBridge.isDarkThemeInKotlin(app.id))

        // An unknown theme name fails with INVALID_THEME_CODE.
        call(2, _uO("theme" to "dim", "fail" to listener(4)))
        assertEquals(INVALID_THEME_CODE, (heard.last() as IAppThemeFail).errCode)
    }

    @Test
    fun aDarkConfigurationChangeReachesOnOsThemeChange() {
        val launcher = launch()
        call(0, listener(1))
        // Setting the night qualifier and then passing a configuration change to the activity
        // makes the module report dark exactly once.
        RuntimeEnvironment.setQualifiers("+night")
        launcher.configurationChange()
        assertEquals("dark", (heard.single() as OsThemeChangeResult).osTheme)
    }
}
