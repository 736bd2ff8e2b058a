package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.FlexOutput
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Elements on the started app's page, rendered and laid out as the engine drives them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ElementsTest {
    @Test
    fun aBoxIsLaidOutAtTheEngineFrameAndDrawsItsBackground() {
        val page = Engine.start()
        val box = page.createViewElement(false)
        val view = Engine.render(page, box)
        page.getBodyElement().appendChild(box)
        Engine.style(page, box, 65 to "#ff0000", 57 to "8px", 94 to "0px 2px 4px 0px rgba(0,0,0,0.5)")
        Engine.layout(page, box to intArrayOf(10, 20, 100, 50))

        val android: View = view.getAndroidView()!!
        assertSame(page.bodyNativeView.getAndroidView(), android.parent)
        val frame = view.getBorderBoxLayout()!!
        assertEquals(listOf(10, 20, 100, 50), listOf(frame.left, frame.top, frame.width, frame.height))
        // the view holds the shadow around the box: 4px of blur, 2px lower
        assertEquals(listOf(6, 18, 108, 58), listOf(android.left, android.top, android.width, android.height))
        val bitmap = Bitmap.createBitmap(android.width, android.height, Bitmap.Config.ARGB_8888)
        android.draw(Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(54, 27))
        assertNotEquals(Color.RED, bitmap.getPixel(5, 3)) // the rounded corner
        // API 31 and later: the shadow is a blurred render node, drawn on hardware canvases
        assertTrue((view.ensureStyle().outerShadowDrawable as ShadowDrawable).renderNode.hasDisplayList())
    }

    @Test
    fun aTextElementIsMeasuredByItsTextAndDrawsIt() {
        val page = Engine.start()
        val app = page.app.id
        fun text(value: String): UniElement {
            val text = page.createTextElement(false)
            Engine.render(page, text)
            page.getBodyElement().appendChild(text)
            page.createTextLayout(text.nodeId)
            Bridge.updateTextValue(app, page.pageId, text.nodeId, value)
            Engine.style(page, text, 75 to "#0000ff", 69 to "20px")
            return text
        }
        fun measure(text: UniElement) = FlexOutput.getWidth(Bridge.measureTextElement(app, page.pageId, text.nodeId, 300f, 2, 0f, 0))
        val short = text("Hi")
        val long = text("Hello, longer text")
        assertTrue(measure(long) > measure(short))

        val width = measure(long).toInt()
        Engine.layout(page, long to intArrayOf(0, 0, width + 1, 40))
        val android = long.nativeView!!.getAndroidView()!!
        val bitmap = Bitmap.createBitmap(android.width, android.height, Bitmap.Config.ARGB_8888)
        android.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(pixels.any { Color.alpha(it) > 0 && Color.blue(it) > 128 && Color.red(it) < 128 })
    }

    @Test
    fun anImageShowsAnAssetAndReportsAMissingFile() {
        val page = Engine.start()
        fun image(src: String): Pair<UniElement, MutableList<UniEvent>> {
            val image = page.createImageElement(false)
            Engine.render(page, image)
            page.getBodyElement().appendChild(image)
            Engine.layout(page, image to intArrayOf(0, 0, 8, 8))
            val events = mutableListOf<UniEvent>()
            image.addEventListener("load") { e: UniEvent -> events.add(e) }
            image.addEventListener("error") { e: UniEvent -> events.add(e) }
            image.setAttribute("src", src)
            return image to events
        }
        val (logo, loaded) = image("/static/logo.png")
        val (_, failed) = image("/static/missing.png")
        Engine.idleUntil { loaded.isNotEmpty() && failed.isNotEmpty() }

        assertEquals(8, (loaded.single() as UniImageLoadEvent).detail.width.toInt())
        assertTrue(failed.single() is UniImageErrorEvent)
        val android = logo.nativeView!!.getAndroidView()!!
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        android.draw(Canvas(bitmap))
        assertEquals(Color.rgb(0, 0xc0, 0), bitmap.getPixel(4, 4))
    }
}
