/*
 * Drives the _uni-media module through UTSBridge.invokeUTSMethod, as the app's JavaScript would,
 * against a Robolectric-built UniAppActivity. Every call passes success and fail callbacks that
 * both push their first argument onto answers, so each test takes results in arrival order and
 * tells them apart by casting. A pick is finished by feeding a result to the launcher's shadow,
 * which works only after the module has started an activity for result.
 */
package uts.sdk.modules.DCloudUniMedia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The _uni-media module as the app's JavaScript calls it, with the started launcher as the app's activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    /**
     * JUnit deletes this folder after each test; png() writes its source images here.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var launcher: UniAppActivity
    /**
     * Success objects, IMediaError failures and any "complete" markers all land here in the order
     * the module answers.
     */
    private val answers = ArrayList<Any?>()

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // runs its posted work before the module is first called.
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The caller's pairs go first in the single options object, so extra keys such as "complete"
     * sit alongside the shared success and fail callbacks.
     */
    private fun call(methodId: Int, vararg pairs: Pair<String, Any?>) = UTSBridge.invokeUTSMethod(
        "_uni-media", methodId,
        arrayOf(_uO(*pairs, "success" to UTSCallback({ answers.add(it[0]) }, 1), "fail" to UTSCallback({ answers.add(it[0]) }, 2))),
    )

    private fun png(width: Int, height: Int): File {
        // newFile throws if the name already exists, so png() can run at most once per test.
        val file = tmp.newFile("picked.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun chooseImageAnswersThePickedImagesTempPathAndACancelledPickFails() {
        val picked = png(40, 30)
        call(0, "count" to 1)
        // Reading the next request removes it from the shadow, so each later pick reads its own
        // request.
        val request = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val res = answers.removeAt(0) as ChooseImageSuccess
        val temp = File(res.tempFilePaths[0])
        assertEquals("uni-media", temp.parentFile!!.name)
        assertTrue(temp.path.endsWith(".png"))
        // The temp file must hold exactly the picked bytes and keep the .png extension.
        assertArrayEquals(picked.readBytes(), temp.readBytes())

        call(0)
        // A cancelled pick returns no data Intent.
        shadowOf(launcher).receiveResult(shadowOf(launcher).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1101001, (answers.removeAt(0) as IMediaError).errCode)

        // a document that stops midway fails the pick and leaves no part of itself
        val broken = Uri.parse("content://docs/broken.jpg")
        // The stream throws on its first read, so copying fails before any byte is written.
        shadowOf(launcher.contentResolver).registerInputStream(broken, object : InputStream() {
            override fun read(): Int = throw IOException("gone")
        })
        call(0)
        shadowOf(launcher).receiveResult(shadowOf(launcher).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(broken))
        // single() also proves that only the fail callback answered.
        assertEquals(1101007, (answers.single() as IMediaError).errCode)
        // The uni-media folder still holds only the first pick's copy.
        assertEquals(listOf(temp.name), temp.parentFile!!.list()!!.toList())
    }

    @Test
    fun getImageInfoAnswersTheSizeOfAnImageInAFileOrTheAppsWwwAndFailsForAMissingPath() {
        val path = png(40, 30).path
        // The "complete" marker is expected after the success object.
        call(2, "src" to "file://$path", "complete" to UTSCallback({ answers.add("complete") }, 3))
        val info = answers.removeAt(0) as GetImageInfoSuccess
        assertEquals(listOf(40, 30, "png", path), listOf(info.width, info.height, info.type, info.path))
        assertEquals("complete", answers.removeAt(0))

        // the bundled app's www is in the assets
        call(2, "src" to "/static/logo.png")
        val logo = answers.removeAt(0) as GetImageInfoSuccess
        // A path starting with "/static" is read from the app's bundled assets and must decode as
        // an 8 by 8 image.
        assertEquals(listOf(8, 8), listOf(logo.width, logo.height))

        call(2, "src" to "file://$path.missing")
        assertEquals(1101002, (answers.single() as IMediaError).errCode)
    }
}
