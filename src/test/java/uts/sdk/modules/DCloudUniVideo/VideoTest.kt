/*
 * Builds video elements the way the video component's script does: a page with a video element, an
 * inner box and a native view, then _uni-video method 2 binds a player to the native view with
 * options and an event seed. Events are heard through $on on names ending in that seed, so each
 * test picks its own seed to keep its listeners apart. ShadowMediaPlayer is given each source's
 * media info beforehand so the player can prepare it, and the tests advance the main looper to let
 * playback and time updates happen.
 */
package uts.sdk.modules.DCloudUniVideo

import android.os.Looper
import io.dcloud.uniapp.extapi.createVideoContext
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uniappxv.Engine
import io.dcloud.uts.UTSBridge
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** A `video` element and its player as the video component's JavaScript makes them (`_uni-video`). */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Passes the raw arguments; for method 2 the first one is the native view.
     */
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-video", methodId, arrayOf(*args))

    /** A `video` of id `clip` on the started page, its player given a local file of 2 s; its events go to [heard]. */
    private fun startVideo(heard: MutableList<Pair<String, Any?>>): UniVideoElement {
        // Engine.start returns the started page, on which the elements are made.
        val page = Engine.start()
        // The video is rendered and put into the body before the box and native view are nested
        // under it, giving body, video, box, native view.
        val video = page.createCustomNativeElement("video", false) as UniVideoElement
        video.id = "clip"
        Engine.render(page, video)
        page.getBodyElement().appendChild(video)
        val box = page.createViewElement(false)
        Engine.render(page, box)
        video.appendChild(box)
        val view = page.createNativeViewElement()
        Engine.render(page, view)
        box.appendChild(view)
        // The file is empty; ShadowMediaPlayer takes the length from the media info below, not
        // from the file.
        val file = tmp.newFile("clip.mp4")
        // the host's MediaPlayer learns the file's length (2 s) as a decoder would
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(2000, 10))
        // Every event name ends in seed 7, the same eventSeed that is given to method 2.
        for (event in listOf("PREPARED", "PLAY", "PAUSE", "TIME_UPDATE")) `$on`("__UNIVIDEO_ON_${event}_7", { v: Any? -> heard.add(event to v) })

        call(2, view, _uO("options" to _uO("src" to "file://${file.path}"), "eventSeed" to 7))
        Engine.idle()
        return video
    }

    @Test
    fun aVideoWithALocalFilePlaysAndReportsItsTime() {
        val heard = ArrayList<Pair<String, Any?>>()
        val video = startVideo(heard)
        // Method 54 takes the video element and, as the events show, starts playback.
        call(54, video)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

        // PREPARED carries the duration in seconds, so 2000 ms gives 2.0.
        assertEquals("PREPARED" to 2.0, heard.first())
        assertEquals("PLAY", heard[1].first)
        val times = heard.filter { it.first == "TIME_UPDATE" }.map { (it.second as Number).toDouble() }
        // One second of playback must give at least three time updates, the last past 0.5 s, with
        // no value lower than the one before.
        assertTrue(times.toString(), times.size >= 3 && times.last() > 0.5 && times.zipWithNext().all { (a, b) -> b >= a })
    }

    @Test
    fun aVideoContextIsFoundByTheVideosId() {
        val heard = ArrayList<Pair<String, Any?>>()
        startVideo(heard)
        // Method 62 looks up a context by id, giving a handle for clip and null for none; method
        // 63 is given that context, and the events below show it plays.
        call(63, UTSBridge.getJavaScriptClassInstance(call(62, "clip") as Int))
        // extapi createVideoContext finds the same element by id, and pause adds the PAUSE event.
        createVideoContext("clip", null)!!.pause()
        assertEquals(listOf("PREPARED", "PLAY", "PAUSE"), heard.map { it.first })
        assertNull(call(62, "none"))
        assertNull(createVideoContext("none", null))
    }

    @Test
    fun aMissingFirstSrcIsReportedAndASrcInTheAppsWwwPlays() {
        val page = Engine.start()
        val view = page.createNativeViewElement()
        Engine.render(page, view)
        page.getBodyElement().appendChild(view)
        // The asset's file descriptor registers 100 ms of media info for the www file the module
        // opens by its app path.
        RuntimeEnvironment.getApplication().assets.openFd("apps/__UNI__0A1B2C3/www/static/silence.wav")
            .use { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(100, 10)) }
        val heard = ArrayList<String>()
        for (event in listOf("ERROR", "PREPARED")) `$on`("__UNIVIDEO_ON_${event}_8", { _: Any? -> heard.add(event) })

        // A src missing from www gives ERROR during Engine.idle, with no PREPARED.
        val video = UTSBridge.getJavaScriptClassInstance(call(2, view, _uO("options" to _uO("src" to "/static/missing.mp4"), "eventSeed" to 8)) as Int)
        Engine.idle()
        assertEquals(listOf("ERROR"), heard)
        // Method 4 sets a new src on the player, and the file in www is prepared within 100 ms.
        call(4, video, "/static/silence.wav")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("ERROR", "PREPARED"), heard)
    }
}
