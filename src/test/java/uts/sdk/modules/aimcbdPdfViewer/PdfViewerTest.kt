/*
 * Tests `aimcbd-pdf-viewer` on a native-view element of the started app's top page. start() binds
 * the element's native view, creates the viewer with method 0, adds its Android view to the
 * launcher's content and registers four named listeners with method 1. Every listener puts the
 * pair (name, first argument) on one queue. The tests open a file with method 6, change page with
 * method 7 and search with method 16. They read events in arrival order through next() and skip
 * the ones they are not waiting for.
 */
package uts.sdk.modules.aimcbdPdfViewer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.bindElementNativeView
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** aimcbd-pdf-viewer as the app's JavaScript calls it, on a native-view element of the started app's page. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private lateinit var launcher: UniAppActivity
    /**
     * The object from method 0, passed as the receiver of every later call.
     */
    private lateinit var viewer: Any
    /**
     * Events from every listener, tagged with the listener's name.
     */
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("aimcbd-pdf-viewer", methodId, arrayOf(*args))

    /**
     * Builds an object that maps each name to a callback putting (name, first argument) on the
     * queue, so one queue shows which listener fired.
     */
    private fun listener(vararg names: String) = _uO(*names.map { n -> n to UTSCallback({ args -> events.put(n to args[0]) }, 1) }.toTypedArray())

    /** The next event, which may come from the viewer's worker thread through the main looper. */
    private fun next(): Pair<String, Any?> {
        // Up to 200 rounds of idling plus a 50 ms poll, about ten seconds, before it fails with no
        // event.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no event")
    }

    @Before
    fun start() {
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = HostEngine.currentApp!!.pageManager.topPage()!!
        val element = page.createNativeViewElement()
        // the engine's part: the element gets its native view, whose Android view goes into the page
        element.bindElementNativeView(page.createNativeCustomView() as UniNativeBaseView, page)
        // The `!!` fails the setup at once if the id gives no instance.
        viewer = UTSBridge.getJavaScriptClassInstance(call(0, element) as Int)!!
        launcher.addContentView(element.getAndroidView<View>(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        call(1, viewer, listener("onReady", "onState", "onFindResult", "onError"))
    }

    private fun twoPagePdf(): File {
        // PdfBox-Android loads its resources here, before a document with fonts is built.
        PDFBoxResourceLoader.init(launcher)
        val file = File(launcher.cacheDir, "two.pdf")
        PDDocument().use { doc ->
            for (text in listOf("The first page", "The second page has a zebra")) {
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText()
                    s.setFont(PDType1Font.HELVETICA, 18f)
                    s.newLineAtOffset(72f, 700f)
                    s.showText(text)
                    s.endText()
                }
            }
            // Saved inside use, so the document is closed after it is written.
            doc.save(file)
        }
        return file
    }

    @Test
    fun aTwoPagePdfOpensGoesToPageTwoAndFindsAWordOnIt() {
        // Opens the file at page 1, and the ready state below reports page 1.
        call(6, viewer, twoPagePdf().path, 1)
        val (name, ready) = next()
        assertEquals("onReady", name)
        // The ready event carries page 1 of 2.
        assertEquals(listOf(1, 2), (ready as PdfViewerState).let { listOf(it.page, it.pageCount) })
        call(7, viewer, 1) // back where it is: no page change
        call(7, viewer, 2)
        // Reads on until a state on page 2, passing over any other events queued before it.
        val state = generateSequence { next() }.first { it.first == "onState" && (it.second as PdfViewerState).page == 2 }
        assertEquals(2, (state.second as PdfViewerState).pageCount)
        // Searched in upper case although the page has "zebra"; the match on page 2 shows that
        // case is ignored.
        call(16, viewer, "ZEBRA")
        val found = generateSequence { next() }.first { it.first == "onFindResult" }.second as PdfFindResult
        // Index 0 of a total of 1: the first and only match.
        assertEquals(listOf<Any>("ZEBRA", 2, 0, 1), listOf(found.keyword, found.page, found.index, found.total))
    }

    @Test
    fun aMissingPdfReportsItsError() {
        val missing = File(launcher.cacheDir, "none.pdf")
        call(6, viewer, "file://" + missing.path, 1)
        assertEquals("onError" to "PDF 文件不存在: ${missing.path}", next())
    }
}
