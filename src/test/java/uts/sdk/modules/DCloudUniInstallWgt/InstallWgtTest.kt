/*
 * Builds wgt packages on the fly, each a zip of a manifest and minimal scripts compressed with
 * zstd, and installs them through installWgt on a started app. install() polls: it sleeps and
 * idles the main looper until a callback has answered. The first test quits the app and launches
 * again to find the new version and its www in place. The second checks the codes for a wrong app
 * id, a version that is not newer, and a bad path.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import android.os.Looper
import com.github.luben.zstd.Zstd
import io.dcloud.uniapp.extapi.installWgt
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** uni.installWgt (hot update) through extapi, on the started app: the worker unpacks, checks and places the wgt. */
@RunWith(RobolectricTestRunner::class)
class InstallWgtTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun launch(): UniAppActivity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get().also { idle() }

    /** A wgt as the build makes it: a zip of the app's www, zstd-compressed. */
    private fun wgt(dir: File, appId: String, version: String): String {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            fun put(name: String, text: String) {
                out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry()
            }
            // The manifest takes the app id and version name from the arguments; the rest is
            // fixed, with entryPagePath matching the one page put below.
            put("manifest.json", """{"id":"$appId","name":"uni-app x","version":{"name":"$version","code":"101"},""" +
                """"uni-app-x":{"compilerVersion":"4.0","compilerRuleVersion":1},"entryPagePath":"pages/index/index"}""")
            put("app-config.js", "__uniConfig = {}")
            put("app-service.js", "__uniService = {}")
            put("pages/index/index.js", "export default {}")
        }
        // Only the zip bytes are compressed; naming the file by app id and version lets several
        // wgts sit side by side in the cache.
        return File(dir, "$appId-$version.wgt").apply { writeBytes(Zstd.compress(zip.toByteArray())) }.path
    }

    private fun install(path: String): Any? {
        var answer: Any? = null
        installWgt(InstallWgtOptions(path, success = { answer = it }, fail = { answer = it }))
        // 500 rounds of 10 ms bound the wait to about five seconds; on timeout null comes back,
        // which fails the is-check or the cast in the tests.
        for (i in 0 until 500) {
            if (answer != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answer
    }

    @Test
    fun anInstalledWgtIsTheAppOfTheNextStart() {
        val launcher = launch()
        val app = HostEngine.currentApp!!
        assertEquals("1.0.0", app.config.versionName)
        assertTrue(install(wgt(launcher.cacheDir, app.appId, "1.0.1")) is InstallWgtSuccess)
        // The installed version is only seen at the next start, so the app quits and the looper is
        // idled before launching again.
        app.quit()
        idle()

        launch()
        val next = HostEngine.currentApp!!
        assertEquals("1.0.1", next.config.versionName)
        assertTrue(File(next.environment.wwwDir, "pages/index/index.js").isFile)
    }

    @Test
    fun aWgtThatDoesNotFitTheRuntimeFailsWithItsCode() {
        val launcher = launch()
        val appId = HostEngine.currentApp!!.appId
        // A foreign app id has its own code; a version equal to the running 1.0.0 gets another.
        assertEquals(103614, (install(wgt(launcher.cacheDir, "__UNI__OTHER", "1.0.1")) as InstallWgtFail).errCode)
        assertEquals(103611, (install(wgt(launcher.cacheDir, appId, "1.0.0")) as InstallWgtFail).errCode)
        assertEquals(103611, (install(wgt(launcher.cacheDir, appId, "1.0")) as InstallWgtFail).errCode) // fewer parts: the missing ones are 0
        // A path of a single blank fails with a third code.
        assertEquals(1030601, (install(" ") as InstallWgtFail).errCode)
    }
}
