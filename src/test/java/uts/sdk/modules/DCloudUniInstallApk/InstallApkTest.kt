package uts.sdk.modules.DCloudUniInstallApk

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** uni.installApk as the JS side calls it (`_uni-installApk`), on the started app. */
@RunWith(RobolectricTestRunner::class)
class InstallApkTest {
    /** Robolectric gives each test new data folders; FileProvider keeps the folders of the first one it saw. */
    @Before
    fun forgetTheFileProvidersFolders() {
        // The cache is a private static field, so it is reached by reflection; if the androidx
        // class had no such field, getDeclaredField would throw here.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    @Test
    fun theApkGoesToTheInstallerAsAContentUriOfTheFileProvider() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The content is not a real package; only the file's presence is relied on.
        File(launcher.cacheDir, "update.apk").writeBytes(byteArrayOf(0x50, 0x4b))
        var answer: Any? = null
        val callback = UTSCallback({ answer = it[0] }, 1)
        UTSBridge.invokeUTSMethod("_uni-installApk", 0, arrayOf(_uO("filePath" to "unifile://cache/update.apk", "success" to callback)))
        // The answer goes into the assertion message, so a fail result shows its error.
        assertTrue(answer.toString(), answer is InstallApkSuccess)
        // nextStartedActivity takes the most recently started intent off Robolectric's recorded
        // list.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://io.dcloud.uniappxv.app.dc.fileprovider/cache/update.apk", intent.data.toString())

        UTSBridge.invokeUTSMethod("_uni-installApk", 0, arrayOf(_uO("filePath" to "unifile://cache/none.apk", "fail" to UTSCallback({ answer = it[0] }, 2))))
        assertEquals(INSTALL_APK_FILE_NOT_FOUND, (answer as InstallApkFail).errCode)
    }
}
