/*
 * Drives the dh-recorder module through UTSBridge by method id, on a Robolectric UniAppActivity
 * that is set up fresh before each test. manager() asks method 2 for a manager instance and hands
 * it callbacks for ids 8, 10 and 14, which all append to the shared events list, so tests check
 * results by their position in that list. Microphone permission is granted or denied on the
 * application shadow before recording is started.
 */
package uts.sdk.modules.dhRecorder

import android.Manifest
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
import org.robolectric.Shadows.shadowOf
import java.io.File

/** dh-recorder as the app's JavaScript calls it: the manager from getRecorderManager, its events through callbacks. */
@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private lateinit var launcher: UniAppActivity
    private val events = ArrayList<Any?>()

    @Before
    fun start() {
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("dh-recorder", methodId, arrayOf(*args))

    private fun manager(): Any {
        val manager = UTSBridge.getJavaScriptClassInstance(call(2) as Int)!!
        // A callback called with no arguments, or with a null first one, is recorded as "start";
        // any other call records its first argument, such as a StopRecordResult or a RecorderFail.
        listOf(8, 10, 14).forEach { id -> call(id, manager, UTSCallback({ args -> events.add(args.firstOrNull() ?: "start") }, id)) }
        return manager
    }

    @Test
    fun theRecorderStartsAndStopsIntoAFile() {
        shadowOf(launcher.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val manager = manager()
        call(3, manager, _uO("format" to "m4a", "sampleRate" to 16000))
        call(4, manager)
        // No looper idle runs between the calls and these checks, so each event must be delivered
        // before its call returns: start at index 0, the stop result at 1.
        assertEquals("start", events[0])
        val stopped = events[1] as StopRecordResult
        assertTrue(stopped.tempFilePath.endsWith(".m4a"))
        assertTrue(File(stopped.tempFilePath).isFile)
        // stopped once, a second stop is an error
        call(4, manager)
        assertEquals("recorder is not recording", (events[2] as RecorderFail).errMsg)
    }

    @Test
    fun withoutTheMicrophonePermissionStartIsAnError() {
        shadowOf(launcher.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        call(3, manager(), _uO("format" to "aac"))
        // Comparing the whole list also shows that no start event came before the failure.
        assertEquals(listOf("record audio permission denied"), events.map { (it as RecorderFail).errMsg })
    }
}
