/*
 * Checks that openDocument, called through extapi on the started app, hands a file from the app's
 * files folder to a viewer activity as a FileProvider content uri with read permission. A missing
 * file fails with OPEN_DOCUMENT_FILE_NOT_FOUND instead.
 */
package uts.sdk.modules.DCloudUniOpenDocument

import android.content.Intent
import android.os.Looper
import io.dcloud.uniapp.extapi.openDocument
import io.dcloud.uniappxv.UniAppActivity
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

/** uni.openDocument through extapi, on the started app. */
@RunWith(RobolectricTestRunner::class)
class OpenDocumentTest {
    /** Robolectric gives each test new data folders; FileProvider keeps the folders of the first one it saw. */
    @Before
    fun forgetTheFileProvidersFolders() {
        // sCache is a static map inside FileProvider, so the field is read with null as its
        // receiver.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    @Test
    fun theDocumentGoesToAViewerAsAContentUriOfTheFileProvider() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        // One second of main-looper time lets the app finish starting before openDocument runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        File(launcher.filesDir, "report.pdf").writeText("%PDF-1.4")
        var answer: Any? = null
        // success and fail both write answer, and the assertion right after reads it, so the
        // callback must run before openDocument returns.
        openDocument(OpenDocumentOptions("unifile://usr/report.pdf", success = { answer = it }, fail = { answer = it }))
        assertTrue(answer is OpenDocumentSuccess)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://io.dcloud.uniappxv.app.dc.fileprovider/files/report.pdf", intent.data.toString())
        // Masking with the flag checks only that read permission is granted, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // No success callback is given here, so only fail can overwrite answer.
        openDocument(OpenDocumentOptions("unifile://usr/missing.pdf", fail = { answer = it }))
        assertEquals(OPEN_DOCUMENT_FILE_NOT_FOUND, (answer as OpenDocumentFail).errCode)
    }
}
