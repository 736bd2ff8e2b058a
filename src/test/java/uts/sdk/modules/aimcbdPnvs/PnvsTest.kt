package uts.sdk.modules.aimcbdPnvs

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** aimcbd-pnvs as the app's JavaScript calls it, over the sign-in stand-in: a device without a carrier network. */
@RunWith(RobolectricTestRunner::class)
class PnvsTest {
    /**
     * Callbacks may arrive on a worker thread, so results go through a blocking queue rather than
     * a plain field.
     */
    private val answers = LinkedBlockingQueue<Any>()

    /**
     * The result callback always goes first, ahead of the method's own arguments; a null result
     * throws inside it, and answer() then times out.
     */
    private fun call(methodId: Int, vararg args: Any?) =
        UTSBridge.invokeUTSMethod("aimcbd-pnvs", methodId, arrayOf({ res: Any?, _: Any? -> answers.put(res!!) }, *args))

    /** The answer, which may come through a worker thread and the main looper. */
    private fun answer(): Any {
        // Up to 100 rounds of 50 ms, about 5 s in all; each round first runs any work queued on
        // the main looper.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no answer")
    }

    @Test
    fun theEnvironmentCheckAndTheTokenRequestFail() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // before the SDK has its key, no sign-in page can open
        call(5, null, 5000)
        assertEquals("600002", (answer() as PnvsResult).code)

        // Method 0 takes no result callback, so it is invoked on the bridge directly instead of
        // through call().
        UTSBridge.invokeUTSMethod("aimcbd-pnvs", 0, arrayOf("sdk-secret"))
        call(1, 1000)
        assertEquals(true, answer())
        call(3, 3000)
        assertEquals(false, answer())
        call(5, null, 5000)
        val result = answer() as PnvsResult
        assertEquals(listOf(false, "600008", "", false), listOf(result.ok, result.code, result.token, result.cancelled))
    }
}
