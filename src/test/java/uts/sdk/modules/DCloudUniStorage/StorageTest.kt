/*
 * Checks _uni-storage through the bridge on a launched app: a value set survives quitting the app
 * and launching a new one, and a removed key fails reads. Methods take either plain arguments or
 * one options object. launch() and idle() give the app a second of main-looper time so starting
 * and quitting finish before the next call.
 */
package uts.sdk.modules.DCloudUniStorage

import android.os.Looper
import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** uni.*Storage* as the JS side calls it (`_uni-storage`), on the started app. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun launch() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        idle()
    }

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-storage", methodId, arrayOf(*args))

    private fun callback(into: Array<Any?>) = UTSCallback({ into[0] = it[0] }, 1)

    @Test
    fun aValueSetIsReadBackAfterTheAppIsRestarted() {
        launch()
        // Method 1 stores the object under profile directly, with no callbacks.
        call(1, "profile", _uO("name" to "uni", "age" to 3))
        val first = HostEngine.currentApp!!
        // The quit followed by a new launch must give a different currentApp, so the read below
        // comes from a new app instance.
        first.quit()
        idle()
        launch()
        assertNotSame(first, HostEngine.currentApp)

        val got = arrayOfNulls<Any>(1)
        call(2, _uO("key" to "profile", "success" to callback(got)))
        // The stored object comes back as a UTSJSONObject with the same fields.
        val data = (got[0] as GetStorageSuccess).data as UTSJSONObject
        assertEquals("uni", data["name"])
        assertEquals(3, data["age"])
        // Method 5 returns its info directly, and keys lists only profile.
        assertEquals(listOf("profile"), (call(5) as GetStorageInfoSuccess).keys)
    }

    @Test
    fun aMissingKeyAnswersTheModulesError() {
        launch()
        call(1, "gone", "soon")
        // Method 7 takes the key to remove.
        call(7, "gone")
        val failed = arrayOfNulls<Any>(1)
        call(2, _uO("key" to "gone", "fail" to callback(failed)))
        val err = failed[0] as UniError
        // Reading the removed key fails with STORAGE_DATA_NOT_FOUND and this message, and method
        // 3, a direct read, returns null.
        assertEquals(STORAGE_DATA_NOT_FOUND, err.errCode)
        assertEquals("getStorage:fail data not found", err.errMsg)
        assertNull(call(3, "gone"))
    }
}
