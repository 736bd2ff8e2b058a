/*
 * Drives one audio context end to end through the bridge: a started app activity, a generated
 * silent WAV, listeners that append to a list, then playback, a seek and a switch of source to a
 * bundled asset. The shadow MediaPlayer only knows media it was told about, so each source is
 * registered with addMediaInfo before it is set. The main looper must be idled for the player's
 * simulated time to pass and for its callbacks to reach the listeners.
 */
package uts.sdk.modules.DCloudUniCreateInnerAudioContext

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** An inner audio context made and driven through the _uni-createInnerAudioContext bridge, as the app's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
class InnerAudioContextTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Spreads the arguments into the array the bridge expects, so each call reads like the
     * JavaScript call; the result is whatever the bridged method returns, untyped.
     */
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-createInnerAudioContext", methodId, arrayOf(*args))

    /** A mono 16-bit PCM WAV of [ms] milliseconds of silence at 8 kHz. */
    private fun wav(ms: Int): File {
        // At 8 kHz mono there are 8 samples per millisecond, so 500 ms gives 4000 samples and 8000
        // data bytes at 2 bytes each.
        val samples = 8 * ms
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // This is the 44-byte RIFF/WAVE header: the RIFF size counts all bytes after its own 8 (36
        // + data), then a 16-byte fmt chunk with PCM format 1, 1 channel, 8000 Hz, byte rate 16000
        // = 8000 × 2, block align 2 and 16 bits; the data bytes stay zero.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        return tmp.newFile("beep.wav").apply { writeBytes(b.array()) }
    }

    @Test
    fun aWavPlaysToItsEndAndSeekMovesTheCurrentTime() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        val file = wav(500)
        // the host's MediaPlayer learns the file's length as a decoder would
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(500, 10))
        // Creating the context answers an instance id; getJavaScriptClassInstance resolves it to
        // the live object that every later call passes first.
        val audio = UTSBridge.getJavaScriptClassInstance(call(1) as Int) as InnerAudioContext
        val events = ArrayList<String>()
        // Each callback gets the same id as the method it is registered through, and only records
        // its event name, so the list keeps the order of delivery.
        for ((id, name) in listOf(32 to "canplay", 33 to "play", 36 to "ended")) call(id, audio, UTSCallback({ events.add(name) }, id))
        call(10, audio, "file://${file.path}")
        call(29, audio)
        // One second of looper time covers the whole 500 ms file, so the ended event arrives
        // within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("canplay", "play", "ended"), events)
        // The 500 ms registered above comes back as 0.5, in seconds.
        assertEquals(0.5, call(3, audio))

        call(30, audio, 0.25)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.25, call(5, audio))

        // a file of the bundled app's www is an asset: the player gets its descriptor
        RuntimeEnvironment.getApplication().assets.openFd("apps/__UNI__0A1B2C3/www/static/silence.wav")
            .use { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(100, 10)) }
        call(10, audio, "/static/silence.wav")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("canplay", events.last())
    }
}
