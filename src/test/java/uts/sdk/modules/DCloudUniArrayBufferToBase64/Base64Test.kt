/*
 * Sends six bytes through uni.arrayBufferToBase64 and back through uni.base64ToArrayBuffer, each
 * as method 0 over UTSBridge on the started app, and expects the same bytes back.
 */
package uts.sdk.modules.DCloudUniArrayBufferToBase64

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

/** uni.arrayBufferToBase64 and uni.base64ToArrayBuffer as the JS side calls them, on the started app. */
@RunWith(RobolectricTestRunner::class)
class Base64Test {
    @Test
    fun bytesGoToBase64AndBack() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The bytes include 0, -1, 127 and -128, so signed values at both ends pass through. Six
        // bytes are two whole 3-byte groups, so the text has 8 characters and no padding.
        val bytes = byteArrayOf(0, -1, 72, 105, 127, -128)
        val text = UTSBridge.invokeUTSMethod("_uni-arrayBufferToBase64", 0, arrayOf(ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes))))
        assertEquals("AP9IaX+A", text)
        val back = UTSBridge.invokeUTSMethod("_uni-base64ToArrayBuffer", 0, arrayOf(text)) as ArrayBuffer
        assertArrayEquals(bytes, back.toByteBuffer().array())
    }
}
