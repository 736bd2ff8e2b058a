package io.dcloud.uniappxv

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.facebook.drawee.view.DraweeView
import io.dcloud.canvas.UniCanvasContext
import io.dcloud.uniapp.extapi.createCanvasContextAsync
import io.dcloud.uniapp.extapi.startPullDownRefresh
import io.dcloud.uniapp.extapi.stopPullDownRefresh
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.FlexOutput
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationLineType
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationStyle
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationStyleType
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationThicknessType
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowBridge
import shadows.ShadowCEventManager
import io.dcloud.uts.UTSBridge
import uts.sdk.modules.DCloudUniCanvasDom2.CreateCanvasContextAsyncOptions
import uts.sdk.modules.DCloudUniCanvasDom2.UniCanvasElement
import uts.sdk.modules.DCloudUniPullDownRefresh.StartPullDownRefreshOptions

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
    fun aTextShadowStartingWithAPlainZeroKeepsItsOffsetsBlurAndColor() {
        val page = Engine.start()
        val text = page.createTextElement(false)
        Engine.render(page, text)
        page.getBodyElement().appendChild(text)
        val layout = page.createTextLayout(text.nodeId) as TextLayoutImpl
        Engine.style(page, text, 83 to "0 2px 4px #ff0000")
        val shadow = layout.textShadow!!
        assertEquals(listOf(0f, 2f, 4f), listOf(shadow.offsetX, shadow.offsetY, shadow.blurRadius).map { it.toFloat() })
        assertEquals(Color.RED, shadow.color)
    }

    @Test
    fun aTextDecorationHandedAsAStyleKeepsItsLine() {
        val page = Engine.start()
        val layout = page.createTextLayout(page.createTextElement(false).nodeId) as TextLayoutImpl
        layout.setTextDecoration(UniCSSTextDecorationStyle(UniCSSTextDecorationLineType.Underline, Color.RED,
            UniCSSTextDecorationStyleType.Dashed, UniCSSTextDecorationThicknessType.Auto))
        assertEquals(UniCSSTextDecorationLineType.Underline, layout.decorationLine)
    }

    @Test
    fun aFlattenedViewSkewsAboutItsTransformOrigin() {
        val node = ContainerNode()
        node.setTransformOrigin(floatArrayOf(50f, 20f))
        node.setTransform(UniTransformSpec().apply { skewX = 45f })
        val origin = floatArrayOf(50f, 20f)
        node.skewMatrix!!.mapPoints(origin)
        assertEquals(listOf(50f, 20f), origin.map { Math.round(it).toFloat() })
    }

    @Test
    fun aLongPressOnSelectableTextCopiesIt() {
        val page = Engine.start()
        val text = page.createTextElement(false)
        Engine.render(page, text)
        page.getBodyElement().appendChild(text)
        page.createTextLayout(text.nodeId)
        Bridge.updateTextValue(page.app.id, page.pageId, text.nodeId, "Copy me")
        Bridge.measureTextElement(page.app.id, page.pageId, text.nodeId, 300f, 2, 0f, 0)
        text.setAttribute("user-select", "true")
        Engine.layout(page, text to intArrayOf(0, 0, 200, 40))

        assertTrue(text.nativeView!!.getAndroidView()!!.performLongClick())
        shadowOf(shadowOf(page.activity!!.application).latestPopupWindow.contentView as ListView).performItemClick(0)
        val clipboard = page.activity!!.getSystemService(ClipboardManager::class.java)!!
        assertEquals("Copy me", clipboard.primaryClip!!.getItemAt(0).text)
    }

    /** An image element of 8×8 px on [page] showing [src], with the load and error events it reports. */
    private fun image(page: UniPageImpl2, src: String): Pair<UniElement, MutableList<UniEvent>> {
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

    @Test
    fun anImageShowsAnAssetAndReportsAMissingFile() {
        val page = Engine.start()
        val (logo, loaded) = image(page, "/static/logo.png")
        val (_, failed) = image(page, "/static/missing.png")
        Engine.idleUntil { loaded.isNotEmpty() && failed.isNotEmpty() }

        assertEquals(8, (loaded.single() as UniImageLoadEvent).detail.width.toInt())
        assertTrue(failed.single() is UniImageErrorEvent)
        val android = logo.nativeView!!.getAndroidView()!!
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        android.draw(Canvas(bitmap))
        assertEquals(Color.rgb(0, 0xc0, 0), bitmap.getPixel(4, 4))
    }

    @Test
    fun anAnimatedGifLoadsAndPlaysItsTwoFrames() {
        val (image, loaded) = image(Engine.start(), "/static/two-frames.gif")
        Engine.idleUntil { loaded.isNotEmpty() }

        val detail = (loaded.single() as UniImageLoadEvent).detail
        assertEquals(listOf(8, 8), listOf(detail.width.toInt(), detail.height.toInt()))
        val drawable = (image.nativeView!!.getAndroidView() as DraweeView<*>).controller!!.animatable as AnimatedDrawable
        // played from its start, each frame drawn as it comes: a red frame, then a blue quarter at (4, 4) over it
        val seen = mutableSetOf<Pair<Int, Int>>()
        drawable.stop()
        drawable.callback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) {
                val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                who.draw(Canvas(bitmap))
                seen.add(bitmap.getPixel(1, 1) to bitmap.getPixel(6, 6))
            }
            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
            override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
        }
        drawable.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(Color.RED to Color.RED, Color.RED to Color.BLUE), seen)
    }

    @Test
    fun aTouchOnAnElementReachesTheEngineWithItsId() {
        val page = Engine.start()
        val box = page.createViewElement(false)
        Engine.render(page, box)
        page.getBodyElement().appendChild(box)
        Engine.layout(page, box to intArrayOf(10, 20, 100, 50))
        CEventManager.registerElementEventListener(page.app.id, page.pageId, box.nodeId, BridgeEventType.fromName("touchstart"))
        ShadowCEventManager.elementEvents.clear()

        // a finger on the box, as the window hands it to the page (below the navigation bar)
        val boxAt = IntArray(2).also { box.nativeView!!.getAndroidView()!!.getLocationInWindow(it) }
        val boxOnScreen = IntArray(2).also { box.nativeView!!.getAndroidView()!!.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, boxAt[0] + 30f, boxAt[1] + 10f, 0)
        page.activity!!.window.decorView.dispatchTouchEvent(down)
        Engine.idle()

        val (type, target, touches) = ShadowCEventManager.elementEvents.single()
        assertEquals(BridgeEventType.fromName("touchstart"), type)
        assertEquals(box.nodeId, target)
        // client x/y from the body's top left, as the box's frame is; screen x/y from the screen's
        val rect = box.getBoundingClientRect()
        val client = listOf(rect.left.toFloat() + ValueHelper.value2dip(30f), rect.top.toFloat() + ValueHelper.value2dip(10f))
        assertEquals(client, (touches as FloatArray).slice(1..2))
        assertEquals(listOf(boxOnScreen[0] + 30f, boxOnScreen[1] + 10f).map { ValueHelper.value2dip(it) }, touches.slice(5..6))
    }

    @Test
    fun aTouchReachesTheBoxDrawnOnTop() {
        val page = Engine.start()
        val (over, under) = List(2) { page.createViewElement(false).also { Engine.render(page, it); page.getBodyElement().appendChild(it) } }
        Engine.style(page, over, 49 to "5") // z-index: drawn over its later sibling
        Engine.layout(page, over to intArrayOf(0, 0, 100, 100), under to intArrayOf(0, 0, 100, 100))
        for (box in listOf(over, under)) {
            CEventManager.registerElementEventListener(page.app.id, page.pageId, box.nodeId, BridgeEventType.fromName("touchstart"))
        }
        ShadowCEventManager.elementEvents.clear()
        val at = IntArray(2).also { over.nativeView!!.getAndroidView()!!.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        page.activity!!.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 50f, at[1] + 50f, 0))
        Engine.idle()
        assertEquals(over.nodeId, ShadowCEventManager.elementEvents.single()[1])
    }

    @Test
    fun theBackKeyReachesTheAppsKeyListener() {
        val page = Engine.start()
        val keys = mutableListOf<String>()
        page.app.addKeyEventListener("onBackButton") { keys.add(it.type) }
        page.activity!!.onBackPressed()
        assertEquals(listOf("onBackButton"), keys)
    }

    @Test
    fun otherKeysReachTheAppsKeyListeners() {
        val page = Engine.start()
        val keys = mutableListOf<String>()
        for (type in listOf("onKeyDown", "onKeyUp")) page.app.addKeyEventListener(type) { keys.add("${it.type} ${it.keyType}") }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            page.activity!!.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP))
        }
        assertEquals(listOf("onKeyDown volumeup", "onKeyUp volumeup"), keys)
    }

    @Test
    fun theAppsListenersHearItGoToTheBackgroundAndComeBack() {
        val page = Engine.start()
        val heard = mutableListOf<String>()
        for (type in listOf("onShow", "onHide")) page.app.addAppEventListener(type) { heard.add(it.type) }
        Engine.launcher.pause().stop()
        assertEquals(listOf("onHide"), heard)
        Engine.launcher.start().resume()
        assertEquals(listOf("onHide", "onShow"), heard)
    }

    @Test
    fun aScrollViewScrollsReportsItAndRefreshes() {
        val page = Engine.start()
        val (app, pageId) = page.app.id to page.pageId
        val scroll = page.createScrollViewElement()
        Engine.render(page, scroll)
        scroll.setAttribute("refresher-enabled", "true")
        page.getBodyElement().appendChild(scroll)
        val content = page.createViewElement(false)
        Engine.render(page, content)
        scroll.appendChild(content)
        Engine.layout(page, scroll to intArrayOf(0, 0, 100, 200), content to intArrayOf(0, 0, 100, 1000))
        Engine.scrollContent(page, scroll, 100, 1000)
        for (type in listOf("scroll", "refresherrefresh", "refresherrestore")) {
            CEventManager.registerElementEventListener(app, pageId, scroll.nodeId, BridgeEventType.fromName(type))
        }
        ShadowCEventManager.elementEvents.clear()
        val id = scroll.nodeId

        assertTrue(JSCBridge.setScrollViewScrollTopInKotlin(app, pageId, id, 300f))
        Engine.idle()
        assertEquals(300f, JSCBridge.getScrollViewScrollTopInKotlin(app, pageId, id))
        assertTrue(JSCBridge.scrollViewScrollByInKotlin(app, pageId, id, 0f, 50f))
        Engine.idle()
        assertEquals(350f, JSCBridge.getScrollViewScrollTopInKotlin(app, pageId, id))
        val scrolls = ShadowCEventManager.elementEvents.filter { it[0] == BridgeEventType.fromName("scroll") }
        assertEquals(listOf(id, 350f), scrolls.last().drop(1))

        val started = mutableListOf<Any>()
        startPullDownRefresh(StartPullDownRefreshOptions(success = { started.add(it) }))
        Engine.idle()
        stopPullDownRefresh()
        Engine.idle()
        assertEquals(1, started.size)
        val refresher = ShadowCEventManager.elementEvents.map { it[0] }.filter { it != BridgeEventType.fromName("scroll") }
        assertEquals(listOf("refresherrefresh", "refresherrestore").map { BridgeEventType.fromName(it) }, refresher)
    }

    @Test
    fun aStickyHeaderStaysPinnedWhileTheScrollViewScrollsPastIt() {
        val page = Engine.start()
        val (app, pageId) = page.app.id to page.pageId
        val scroll = page.createScrollViewElement()
        Engine.render(page, scroll)
        page.getBodyElement().appendChild(scroll)
        val section = page.createStickySectionElement()
        scroll.appendChild(section)
        val (above, header, below) = listOf(page.createViewElement(false), page.createStickyHeaderElement(), page.createViewElement(false))
        for (element in listOf(above, header, below)) {
            Engine.render(page, element)
            section.appendChild(element)
        }
        Engine.layout(page, scroll to intArrayOf(0, 0, 100, 200), above to intArrayOf(0, 0, 100, 100),
            header to intArrayOf(0, 100, 100, 40), below to intArrayOf(0, 140, 100, 860))
        Engine.scrollContent(page, scroll, 100, 1000)
        val headerView = header.nativeView!!.getAndroidView()!!
        val scrollView = scroll.nativeView!!.getAndroidView()!!
        fun top(): Int {
            val (headerAt, scrollAt) = IntArray(2) to IntArray(2)
            headerView.getLocationInWindow(headerAt)
            scrollView.getLocationInWindow(scrollAt)
            return headerAt[1] - scrollAt[1]
        }
        assertEquals(100, top())

        for (y in listOf(120f, 300f)) {
            JSCBridge.setScrollViewScrollTopInKotlin(app, pageId, scroll.nodeId, y)
            Engine.idle()
            assertEquals(0, top())
        }
        JSCBridge.setScrollViewScrollTopInKotlin(app, pageId, scroll.nodeId, 0f)
        Engine.idle()
        assertEquals(100, top())

        section.removeChild(header)
        assertEquals(null, (section as StickySection).lastStickyHeader)
    }

    @Test
    fun aRichTextElementReportsAContentHeightThatGrowsWithItsParagraphs() {
        val page = Engine.start()
        fun height(paragraphs: Int): Float {
            val element = page.createRichTextNativeElement()
            val view = Engine.render(page, element) as RichTextNativeView
            page.getBodyElement().appendChild(element)
            Engine.layout(page, element to intArrayOf(0, 0, 200, 10))
            view.html((1..paragraphs).joinToString("") { "<p>Paragraph $it of the rich text</p>" })
            Engine.idle()
            return ShadowBridge.elementHeights[element.nodeId]!!
        }
        val one = height(1)
        assertTrue(one > 0f)
        assertTrue(height(3) > one * 2)
    }

    @Test
    fun aCanvasContextIsCreatedForACanvasElement() {
        val page = Engine.start()
        val canvas = page.createCustomNativeElement("canvas", false)
        assertTrue(canvas is UniCanvasElement)
        canvas.setAttribute("id", "chart")
        Engine.render(page, canvas)
        page.getBodyElement().appendChild(canvas)
        val holder = page.createNativeViewElement()
        Engine.render(page, holder)
        canvas.appendChild(holder)
        // the canvas component's JS side: a native canvas in the holder, bound by the element, whose view is ready
        UTSBridge.invokeUTSMethod("_uni-canvas-dom2", 0, arrayOf(holder))
        UTSBridge.invokeUTSMethod("_uni-canvas-dom2", 9, arrayOf(canvas))
        val contexts = mutableListOf<Any>()
        createCanvasContextAsync(CreateCanvasContextAsyncOptions("chart", success = { contexts.add(it) }))
        assertTrue(contexts.isEmpty())
        UTSBridge.invokeUTSMethod("_uni-canvas-dom2", 8, arrayOf(canvas))

        val context = contexts.single() as UniCanvasContext
        assertEquals(canvas.nodeId, context.getElementId())
        assertNotEquals(0L, context.nativeHandle)
        val failed = mutableListOf<Any>()
        createCanvasContextAsync(CreateCanvasContextAsyncOptions("missing", fail = { failed.add(it) }))
        assertEquals(1, failed.size)
    }
}
