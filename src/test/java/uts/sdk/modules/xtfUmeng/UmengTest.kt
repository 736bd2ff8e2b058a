/*
 * Calls xtf-umeng by method id through UTSBridge once a UniAppActivity is set up and the main
 * looper is idled.
 */
package uts.sdk.modules.xtfUmeng

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** xtf-umeng as the app's JavaScript calls it, over the analytics stand-in (nothing is sent). */
@RunWith(RobolectricTestRunner::class)
class UmengTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("xtf-umeng", methodId, arrayOf(*args))

    @Test
    fun initAndEventsAreAcceptedAndAMissingOaidAnswersZeros() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Unit, call(1, "app-key", "channel"))
        val oaid = ArrayList<Any?>()
        // The callback must have run before the call returns, and it must have run exactly once,
        // with an id made of zeros when none is available.
        call(36, UTSCallback({ args -> oaid.add(args[0]) }, 1))
        assertEquals(listOf("00000000-0000-0000-0000-000000000000"), oaid)
        // Method 37 answers with an empty string.
        assertEquals("", call(37))
    }
}
