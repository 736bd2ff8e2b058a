/*
 * Checks `_uni-zstd-decompress` method 0, which decompresses a zstd file to a given path and
 * answers a DecompressFileResult, with the app activity started under Robolectric. A 5000-byte
 * text ("uni-app x " repeated 500 times) is compressed with zstd-jni and written to the cache
 * directory. Called without a limit, the method restores the text. A limit of 100 bytes makes it
 * fail and leaves no output file. A limit of 0 is rejected with its own error code.
 */
package uts.sdk.modules.DCloudUniZstdDecompress

import android.os.Looper
import com.github.luben.zstd.Zstd
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** `__zstdDecompressFile` as the JS side calls it (`_uni-zstd-decompress`), on the started app. */
@RunWith(RobolectricTestRunner::class)
class ZstdDecompressTest {
    @Test
    fun aCompressedFileIsDecompressedWithinItsSizeLimit() {
        val app = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        // Gives the app's start-up one second of looper time before the module is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val text = "uni-app x ".repeat(500).toByteArray()
        val from = File(app.cacheDir, "in.zst").apply { writeBytes(Zstd.compress(text)) }
        val to = File(app.cacheDir, "out.txt")
        fun call(vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-zstd-decompress", 0, arrayOf(*args)) as DecompressFileResult

        val ok = call(from.path, to.path)
        assertTrue(ok.success)
        assertEquals(to.path, ok.outputPath)
        assertEquals(String(text), to.readText())

        // Deleted, so that the later exists() check is about the failed call and not the earlier
        // output.
        to.delete()
        // 5000 bytes of output against a limit of 100 bytes.
        val tooBig = call(from.path, to.path, 100)
        assertFalse(tooBig.success)
        assertEquals(DECOMPRESS_FILE_FAILED, tooBig.errCode)
        assertFalse(to.exists())

        assertEquals(DECOMPRESS_FILE_INVALID_MAXIMUM_OUTPUT_SIZE, call(from.path, to.path, 0).errCode)
    }
}
