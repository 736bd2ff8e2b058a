/*
 * Drives _uni-recorder through the bridge: method 1 gives a handle to a RecorderManager, and every
 * later method takes that manager as its first argument. Listeners are registered before recording
 * starts, so their events land in one list in call order. The first test checks that the
 * microphone permission is required and where the stopped file goes; the second checks that a
 * pause holds back the duration stop.
 */
package uts.sdk.modules.DCloudUniRecorder

import android.Manifest
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's recorder through the _uni-recorder bridge, as the app's JavaScript drives it. */
@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-recorder", methodId, arrayOf(*args))

    @Test
    fun aRecordingStartsAndStopsIntoATempFileAndNeedsTheMicrophonePermission() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // call(1) answers with an Int handle, which getJavaScriptClassInstance resolves to the
        // manager itself.
        val recorder = UTSBridge.getJavaScriptClassInstance(call(1) as Int) as RecorderManager
        val events = ArrayList<Any?>()
        // Method 6 adds "start", and the other two listeners add their first argument: the start
        // without permission leaves a single failure object, and the permitted one a start
        // followed by a stop result.
        call(6, recorder, UTSCallback({ events.add("start") }, 6))
        call(10, recorder, UTSCallback({ events.add(it[0]) }, 10))
        call(14, recorder, UTSCallback({ events.add(it[0]) }, 14))

        call(2, recorder, _uO("format" to "aac"))
        // Without RECORD_AUDIO granted, start gives exactly one event, a failure with this code,
        // and no start.
        assertEquals(1107501, (events.single() as IRecorderManagerFail).errCode)
        events.clear()

        // The shadow application grants the permission to every check made after this line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call(2, recorder, _uO("format" to "aac"))
        call(5, recorder)
        assertEquals("start", events[0])
        val path = (events[1] as RecorderManagerOnStopResult).tempFilePath
        // The stopped file sits in a uni-recorder folder, named by digits with the format as its
        // extension.
        assertTrue(path, path.matches(Regex(".*/uni-recorder/\\d+\\.aac")))
    }

    @Test
    fun aPausedRecordingKeepsTheRestOfItsDuration() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recorder = UTSBridge.getJavaScriptClassInstance(call(1) as Int) as RecorderManager
        val stops = ArrayList<Any?>()
        call(10, recorder, UTSCallback({ stops.add(it[0]) }, 10))
        // A 1000 ms duration would stop the recording after one second; the pause right after
        // (method 3) keeps the 2 s idle from reaching that stop, and after the resume (method 4)
        // the rest runs out.
        call(2, recorder, _uO("format" to "aac", "duration" to 1000))
        call(3, recorder)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, stops.size)
        call(4, recorder)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, stops.size)
    }
}
