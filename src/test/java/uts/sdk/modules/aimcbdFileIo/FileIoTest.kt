/*
 * Exercises `aimcbd-file-io` methods 0 and 5 on a PNG written into filesDir, and the
 * AimcbdSchemeProxyActivity that receives a VIEW intent. Method 0 answers the image size as an
 * object with w and h, or null for a missing file. Method 5 writes a copy turned by the given
 * degrees and answers its path, or an empty string for a missing file. Native graphics mode gives
 * Bitmap real encoding. The proxy test checks that the activity starts UniAppActivity with the
 * same data URI and finishes itself.
 */
package uts.sdk.modules.aimcbdFileIo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** aimcbd-file-io as the app's JavaScript calls it, and its scheme proxy as Android starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileIoTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("aimcbd-file-io", methodId, arrayOf(*args))

    /**
     * Reads w and h from method 0's object. For a missing file the result is null and this cast
     * would throw, so the missing-file case below calls method 0 directly.
     */
    private fun bounds(path: String) = (call(0, path) as UTSJSONObject).let { listOf(it["w"], it["h"]) }

    @Test
    fun anImagesBoundsAndItsRotatedCopy() {
        val launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val file = File(launcher.filesDir, "wide.png")
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(listOf(40, 20), bounds(file.path))
        val rotated = call(5, file.path, 90) as String
        assertNotEquals("", rotated)
        // A 40×20 image turned 90 degrees comes back as 20×40.
        assertEquals(listOf(20, 40), bounds(rotated))
        // a missing file has no bounds and no rotated copy
        assertNull(call(0, File(launcher.filesDir, "none.png").path))
        assertEquals("", call(5, File(launcher.filesDir, "none.png").path, 90))
    }

    @Test
    fun aDeepLinkIsHandedToTheLauncher() {
        val link = Uri.parse("aimcbd://open/page?id=7")
        // Only create() runs, so the forwarding is seen after onCreate alone.
        val proxy = Robolectric.buildActivity(AimcbdSchemeProxyActivity::class.java, Intent(Intent.ACTION_VIEW, link)).create().get()
        val started = shadowOf(proxy).nextStartedActivity
        assertEquals(UniAppActivity::class.java.name, started.component!!.className)
        assertEquals(link, started.data)
        assertTrue(proxy.isFinishing)
    }
}
