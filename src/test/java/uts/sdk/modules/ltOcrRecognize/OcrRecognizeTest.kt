/*
 * Runs lt-ocr-recognize through UTSBridge against a Robolectric UniAppActivity and reads each
 * answer from the complete callback. That callback puts the answer on a blocking queue, which
 * answer() drains while idling the main looper. Activities the module starts for a result are
 * caught on the launcher's shadow, and their results are fed back by hand with receiveResult. The
 * scan test runs the scan screen, its model service and its frame analyzer itself, feeding it a
 * bitmap with drawn text. The album test binds a live AlbumOCRService and picks two PNG files
 * written by file().
 */
package uts.sdk.modules.ltOcrRecognize

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.camera.core.ImageProxy
import com.alibaba.fastjson.JSONObject
import com.xt.ocr.sdk.service.AlbumOCRService
import com.xt.ocr.sdk.service.PredictorInitService
import com.xt.ocr.sdk.ui.ScanActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The lt-ocr-recognize module as the app's JavaScript calls it, with the app's launcher as the current activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrRecognizeTest {
    private lateinit var launcher: UniAppActivity
    private val results = LinkedBlockingQueue<Any>()

    @Before
    fun start() {
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(methodId: Int, params: String) {
        // Every call's answer lands on the same queue, so a test reads answers in the order its
        // calls were made.
        val complete = UTSCallback({ args -> results.put(args[0]!!) }, methodId + 1)
        UTSBridge.invokeUTSMethod("lt-ocr-recognize", methodId, arrayOf(_uO("params" to params, "complete" to complete)))
    }

    /** The answer to `complete`, which may come from a worker thread; the main looper runs meanwhile. */
    private fun answer(): String {
        // 600 rounds of an idle and a 100 ms poll give up to about 60 seconds before the test
        // fails with no answer.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(100, TimeUnit.MILLISECONDS)?.let { return it as String }
        }
        throw AssertionError("no answer")
    }

    private fun textImage(width: Int, height: Int, vararg lines: String, x: Float = 40f, y: Float = 90f, size: Float = 56f): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = size; isAntiAlias = true }
        // Each line's baseline is 90 pixels below the previous one; with the defaults, two lines
        // sit at y 90 and 180, starting 40 pixels from the left.
        lines.forEachIndexed { i, line -> canvas.drawText(line, x, y + i * 90f, paint) }
        return bitmap
    }

    private fun file(name: String, bitmap: Bitmap): Uri {
        val file = File(launcher.filesDir, name)
        // PNG is lossless, so the module reads back exactly the pixels that were drawn.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun aLiveScanFrameComesBackAsTheParsedPhoneNumber() {
        call(0, """{"recognizeType":11}""")
        val scanIntent = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scanIntent.intent.component!!.className)
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent.intent).setup().get()
        // The recognizeType sent in params reaches the scan screen's config through the started
        // intent.
        assertEquals(11, scan.scanConfig.recognizeType)

        // the scan screen loads the model through its service
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Robolectric only records a started service, so the test creates it from the recorded
        // intent and runs onStartCommand itself.
        Robolectric.buildService(PredictorInitService::class.java, service).create().startCommand(0, 1)
        // Model loading may finish on another thread, so the flag is polled up to 100 times at 100
        // ms, about ten seconds in all.
        for (i in 0 until 100) if (!app.state.ScanFlags.modelReady) Thread.sleep(100)
        assertTrue(app.state.ScanFlags.modelReady)

        // the overlay draws its frame; the camera hands a frame with the number inside it to the analyzer
        val preview = scan.previewView
        // The mask is drawn once off-screen at the preview's size before frameRect is read, and
        // the frame below is built at the same size, so the rect's coordinates are pixel positions
        // in it.
        scan.maskView.draw(Canvas(Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)))
        val frameRect = scan.maskView.frameRect
        // The number starts 10 pixels inside the rect's left edge, with its baseline 15 pixels
        // below the rect's centre, in 36-pixel text, so that it lies within the frame rect.
        val frame = textImage(preview.width, preview.height, "13812345678",
            x = frameRect.left + 10f, y = frameRect.centerY() + 15f, size = 36f)
        // The frame is handed straight to the analyzer as the camera would hand it; rotation 0
        // means it is already upright.
        scan.cameraHelper.frameAnalyzer.analyze(ImageProxy(frame, 0))

        assertTrue(scan.isFinishing)
        val scanResult = shadowOf(scan)
        // The scan screen's result code and intent are passed back to the launcher as the answer
        // to the activity it started.
        shadowOf(launcher).receiveResult(scanIntent.intent, scanResult.resultCode, scanResult.resultIntent)
        val answer = JSONObject.parseObject(answer())
        assertEquals("success", answer.getString("status"))
        assertEquals("13812345678", answer.getJSONObject("result").getString("phoneNo"))
        assertTrue(answer.getJSONObject("result").getString("imagePath").isNotEmpty())
    }

    @Test
    fun albumImagesComeBackWithTheirTextLines() {
        val service = Robolectric.buildService(AlbumOCRService::class.java).create().get()
        // After this, bindService to the AlbumOCRService component connects to this one instance's
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(launcher, AlbumOCRService::class.java), service.onBind(null))
        val first = file("first.png", textImage(900, 300, "Hello World", "Invoice 2024"))
        val second = file("second.png", textImage(900, 200, "Total 42"))

        call(1, "{}")
        val pick = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // The two picked images go in as ClipData: the first from newRawUri, the second added as a
        // further item, in that order.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, picked)

        val answer = JSONObject.parseObject(answer())
        assertEquals("success", answer.getString("status"))
        val images = answer.getJSONArray("result")
        // Results keep the pick order and name each image by its URI string.
        assertEquals(listOf(first.toString(), second.toString()), images.map { (it as JSONObject).getString("imagePath") })
        val firstItems = images.getJSONObject(0).getJSONArray("textItems")
        assertEquals(listOf("Hello World", "Invoice 2024"), firstItems.map { (it as JSONObject).getString("text") })
        val box = firstItems.getJSONObject(0)
        // The first text box's first point lies to the left of its second point.
        assertTrue(box.getJSONObject("firstPoint").getIntValue("x") < box.getJSONObject("secondPoint").getIntValue("x"))
        assertEquals(listOf("Total 42"), images.getJSONObject(1).getJSONArray("textItems").map { (it as JSONObject).getString("text") })
    }

    @Test
    fun aCancelledAlbumPickAnswersCancel() {
        call(1, "{}")
        val pick = shadowOf(launcher).nextStartedActivityForResult
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick with no data still answers through complete, with type cancel.
        assertEquals("cancel", JSONObject.parseObject(answer()).getString("type"))
    }

    @Test
    fun aFileComesBackInBase64AndAnUnreadableOneAsAnError() {
        // The bytes include a high value, 250, which is negative as a signed byte, and a zero, so
        // the Base64 round trip covers more than plain text.
        val bytes = byteArrayOf(1, 2, 3, 250.toByte(), 0, 77)
        val file = File(launcher.filesDir, "data.bin").apply { writeBytes(bytes) }
        call(2, Uri.fromFile(file).toString())
        assertEquals(bytes.toList(), Base64.decode(answer(), Base64.DEFAULT).toList())

        call(2, Uri.fromFile(File(launcher.filesDir, "missing.bin")).toString())
        // A file that does not exist answers through the same callback with text starting "error:"
        // instead of throwing.
        assertTrue(answer().startsWith("error:"))
    }
}
