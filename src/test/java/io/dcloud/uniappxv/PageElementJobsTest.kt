/*
 * Drives a started app's page through Engine: each test makes elements with their native views,
 * styles them and lays them out, then calls the JSCBridge entry points the engine would call. It
 * then checks the page, its views and what ShadowJSCBridge recorded. Fullscreen and snapshot calls
 * answer with a string that starts with "S:" on success, or with "F:" and a message on failure.
 * The @Before step runs before every test, so recorded notifications and the frame loop's statics
 * start empty. The box helper needs the page's activity, so it runs only after Engine.start.
 */
package io.dcloud.uniappxv

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniResizeObserver
import io.dcloud.uniappxv.runtime.UniResizeObserverEntry
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowJSCBridge

/** Page jobs on an element of the started app's page (fullscreen, snapshot) and the page's listeners, as the engine calls them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageElementJobsTest {
    @Before
    fun forgetWhatReachedTheEngine() {
        // Empties what ShadowJSCBridge recorded, so notified(...) in a test sees only what that
        // test caused.
        ShadowJSCBridge.reset()
        // a page left with frames to take by an earlier test: its frame was dropped with that test's Choreographer
        FrameScheduler.callbacks.clear()
        FrameScheduler.frameScheduled = false
        FrameScheduler.choreographer = null
    }

    /** A red box at [frame] on the page, with its native view. */
    private fun box(page: UniPageImpl2, frame: IntArray): Pair<UniElementImpl, View> {
        // The element is rendered before it joins the body, so its native view exists and is bound
        // when appendChild runs, as with the DOM renderer.
        val box = page.createViewElement(false)
        val view = Engine.render(page, box)
        page.getBodyElement().appendChild(box)
        // One string style flush with the value "#ff0000"; the snapshot test checks that the box
        // then paints red.
        Engine.style(page, box, 65 to "#ff0000")
        // Engine.layout also requests a frame and idles, so the returned view already has the
        // frame's bounds.
        Engine.layout(page, box to frame)
        // getAndroidView cannot be null here, because render created the native view.
        return box as UniElementImpl to view.getAndroidView()!!
    }

    @Test
    fun anElementGoesFullscreenOverThePageAndBack() {
        val page = Engine.start()
        val (box, view) = box(page, intArrayOf(10, 20, 100, 50))
        // The parent before fullscreen, kept to check that exit puts the view back under the same
        // parent.
        val body = view.parent
        val content = page.activity!!.findViewById<ViewGroup>(android.R.id.content)!!
        val events = ArrayList<String>()
        box.addEventListener("fullscreenchange") { e: UniEvent -> events.add(e.type) }

        assertEquals("S:", JSCBridge.requestElementFullscreenInKotlin(page.app.id, page.pageId, box.nodeId, null, null))
        assertSame(box, page.fullscreenElement)
        // Fullscreen moves the view into a wrapper layout that is itself a child of the activity's
        // content, beside the page.
        assertSame(content, view.parent.parent) // in a layout over the page
        assertEquals(2, content.childCount)
        // A second request while an element is fullscreen is refused with a coded "F:" message.
        assertEquals("F:106600:Page already contains a fullscreen element",
            JSCBridge.requestElementFullscreenInKotlin(page.app.id, page.pageId, box.nodeId, null, null))

        assertEquals("S:", JSCBridge.exitFullscreenInKotlin(page.app.id, page.pageId))
        assertSame(body, view.parent)
        assertEquals(1, content.childCount)
        assertNull(page.fullscreenElement)
        // One fullscreenchange event on entry and one on exit.
        assertEquals(listOf("fullscreenchange", "fullscreenchange"), events)
        assertEquals("F:106602:Page does not contain a fullscreen element", JSCBridge.exitFullscreenInKotlin(page.app.id, page.pageId))
        // Node id 9999 belongs to no element on the page.
        assertEquals("F:106604:Element is not ready or element is destroyed",
            JSCBridge.requestElementFullscreenInKotlin(page.app.id, page.pageId, 9999, null, null))
    }

    @Test
    fun anElementSnapshotIsAPngOfItsBox() {
        val page = Engine.start()
        val (box, _) = box(page, intArrayOf(0, 0, 40, 30))
        // With a null type and format, the answer is "S:" followed by the path of a PNG file.
        val result = JSCBridge.takeElementSnapshotInKotlin(page.app.id, page.pageId, box.nodeId, null, null)!!
        assertTrue(result, result.startsWith("S:"))
        val png = BitmapFactory.decodeFile(result.substring(2))
        // The image has the box's 40 × 30 px layout size, and its centre pixel at (20, 15) is the
        // red background.
        assertEquals(listOf(40, 30), listOf(png.width, png.height))
        assertEquals(Color.RED, png.getPixel(20, 15))

        assertEquals("F:Unsupported snapshot format: jpg", JSCBridge.takeElementSnapshotInKotlin(page.app.id, page.pageId, box.nodeId, "file", "jpg"))
        assertEquals("F:Element not found", JSCBridge.takeElementSnapshotInKotlin(page.app.id, page.pageId, 9999, null, null))
    }

    @Test
    fun thePageListenersReachTheEngineUntilTheyAreRemoved() {
        val page = Engine.start()
        val app = page.app.id
        assertTrue(JSCBridge.onLayoutChangeInKotlin(app, page.pageId, 1))
        assertTrue(JSCBridge.onRenderChangeInKotlin(app, page.pageId, 2))
        assertTrue(JSCBridge.onTouchStartInKotlin(app, page.pageId, 3))
        assertTrue(JSCBridge.onTouchEndInKotlin(app, page.pageId, 4))
        val (_, view) = box(page, intArrayOf(0, 0, 100, 100))
        // Taps the centre of the 100 × 100 box at screen coordinates: a DOWN and an UP at the same
        // time are dispatched to the page view, then idled so the callbacks reach the engine.
        fun tap() {
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val event = MotionEvent.obtain(time, time, action, location[0] + 50f, location[1] + 50f, 0)
                page.pageView.dispatchTouchEvent(event)
                event.recycle()
            }
            Engine.idle()
        }
        tap()
        val names = listOf("LayoutChangeResult", "RenderChangeResult", "TouchStartResult", "TouchEndResult")
        names.forEachIndexed { i, name ->
            assertTrue(name, ShadowJSCBridge.notified(name).isNotEmpty())
            assertEquals(listOf(app, page.pageId, i + 1), ShadowJSCBridge.notified(name).last().args.subList(0, 3))
        }
        // The single tap gives exactly one TouchStartResult, and its fourth and fifth arguments
        // are both 1.
        assertEquals(listOf(1, 1), ShadowJSCBridge.notified("TouchStartResult").single().args.subList(3, 5))

        assertTrue(JSCBridge.offLayoutChangeInKotlin(app, page.pageId, 1))
        assertTrue(JSCBridge.offRenderChangeInKotlin(app, page.pageId, 2))
        assertTrue(JSCBridge.offTouchStartInKotlin(app, page.pageId, 3))
        assertTrue(JSCBridge.offTouchEndInKotlin(app, page.pageId, 4))
        // Cleared after the removals, so any later notification could only come from a listener
        // that is still registered.
        ShadowJSCBridge.reset()
        // A second box makes a new layout and render, and the tap touches again, so a listener
        // left behind would be notified.
        box(page, intArrayOf(0, 100, 100, 100))
        tap()
        names.forEach { assertTrue(it, ShadowJSCBridge.notified(it).isEmpty()) }
        assertEquals(false, JSCBridge.offTouchEndInKotlin(app, page.pageId, 4)) // already removed
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun aResizeObserverHearsItsElementsSizesAfterThePageRenders() {
        val page = Engine.start()
        val (a, b) = page.createViewElement(false) to page.createViewElement(false)
        for (element in listOf(a, b)) {
            Engine.render(page, element)
            page.getBodyElement().appendChild(element)
        }
        val heard = mutableListOf<List<Any>>()
        val observer = UniResizeObserver { entries: UTSArray<UniResizeObserverEntry> ->
            entries.forEach { heard.add(listOf(it.target, it.borderBoxSize[0].inlineSize, it.borderBoxSize[0].blockSize)) }
        }
        // Both elements are observed before the layout, so one layout pass reports both in a
        // single callback, in observation order.
        observer.observe(a)
        observer.observe(b)
        Engine.layout(page, a to intArrayOf(0, 0, 300, 120), b to intArrayOf(0, 120, 200, 80))
        assertEquals(listOf(listOf(a, 150f, 60f), listOf(b, 100f, 40f)), heard)
    }
}
