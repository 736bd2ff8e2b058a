/*
 * Drives the _uni-network bridge the way script code would, pointing each call at a local
 * MockWebServer and checking both what the module answered and what the server received. Each call
 * builds one options object whose success and fail callbacks drop their argument into the results
 * queue. answer() alternates idling the main looper with short polls of that queue, so callbacks
 * posted to the main thread get a chance to run. The activity is built before the server starts,
 * the server shuts down after each test, and enqueued responses are served in the order the calls
 * are made.
 */
package uts.sdk.modules.DCloudUniNetwork

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** _uni-network as the JS side calls it, against a local server. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * Responses are served in enqueue order and takeRequest() hands back recorded requests in
     * arrival order, so each step pairs one enqueue with one call and at most one takeRequest.
     */
    private val server = MockWebServer()
    /**
     * Success and fail both write here; the type of the object taken out tells which of them
     * fired.
     */
    private val results = LinkedBlockingQueue<Any>()
    /**
     * Filled by the progress callback registered through method 4; the download test checks its
     * last value and how many reports came in.
     */
    private val progress = mutableListOf<Number>()
    /**
     * Set in start(); only the upload test uses it, for its cache folder.
     */
    private lateinit var launcher: UniAppActivity

    @Before
    fun start() {
        // setup() runs the activity through to resumed so the app is started before any bridge
        // call; the idle then flushes what that start posted.
        launcher = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The second UTSCallback argument gives each callback its own number, 1 for success and 2 for
     * fail; it[0]!! requires a non-null first argument, which put() needs too because
     * LinkedBlockingQueue rejects null.
     */
    private fun callbacks() = arrayOf("success" to UTSCallback({ results.put(it[0]!!) }, 1), "fail" to UTSCallback({ results.put(it[0]!!) }, 2))

    /**
     * invokeUTSMethod answers with an Int handle that getJavaScriptClassInstance resolves to the
     * object it stands for, and the !! fails the test if there is none; the download test passes
     * that object on to method 4.
     */
    private fun call(methodId: Int, vararg options: Pair<String, Any?>) =
        UTSBridge.getJavaScriptClassInstance(UTSBridge.invokeUTSMethod("_uni-network", methodId, arrayOf(_uO(*options, *callbacks()))) as Int)!!

    /**
     * 100 rounds of an idle plus a 50 ms poll allow about 5 seconds before 'no answer'; the extra
     * idle after a hit runs whatever the callback posted before the test continues.
     */
    private fun answer(): Any {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(50, TimeUnit.MILLISECONDS)?.let { shadowOf(Looper.getMainLooper()).idle(); return it }
        }
        throw AssertionError("no answer")
    }

    @Test
    fun requestGetAndPostWithHeadersAndJson() {
        server.enqueue(MockResponse().setBody("{\"ok\":true,\"n\":[1,2]}").addHeader("X-Reply", "r"))
        // data on a GET is appended to the url's query, as the asserted path /items?a=1&b=2 shows,
        // and header entries become request headers.
        call(0, "url" to server.url("/items?a=1").toString(), "data" to _uO("b" to "2"), "header" to _uO("X-Token" to "t"))
        val got = answer() as RequestSuccess<*>
        assertEquals(200, got.statusCode)
        // A JSON body comes back parsed into a UTSJSONObject, while the plain text body of the
        // POST below stays a String.
        assertEquals(true, (got.data as UTSJSONObject)["ok"])
        assertEquals("r", (got.header as UTSJSONObject)["X-Reply"])
        val get = server.takeRequest()
        assertEquals("/items?a=1&b=2", get.path)
        assertEquals("t", get.getHeader("X-Token"))

        server.enqueue(MockResponse().setResponseCode(201).setBody("plain"))
        // With method POST the same kind of data object is sent as a JSON body, with a
        // Content-Type that starts with application/json, instead of going into the query.
        call(0, "url" to server.url("/items").toString(), "method" to "POST", "data" to _uO("name" to "ann"))
        val posted = answer() as RequestSuccess<*>
        assertEquals(201, posted.statusCode)
        assertEquals("plain", posted.data)
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("{\"name\":\"ann\"}", post.body.readUtf8())
        assertTrue(post.getHeader("Content-Type")!!.startsWith("application/json"))
    }

    @Test
    fun downloadFileWritesTheFileWithProgress() {
        // 200,000 bytes cycling through 0..250, sent after a 200 ms body delay, give a body large
        // enough for more than one progress report.
        val content = ByteArray(200_000) { (it % 251).toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(content)).setBodyDelay(200, TimeUnit.MILLISECONDS))
        val task = call(2, "url" to server.url("/files/data.bin").toString())
        // Method 4 takes the task object as its first argument and registers a progress callback
        // on it after the download has started; the delayed body leaves time for that.
        UTSBridge.invokeUTSMethod("_uni-network", 4, arrayOf(task, UTSCallback({ progress.add((it[0] as OnProgressDownloadResult).progress) }, 3)))
        val done = answer() as DownloadFileSuccess
        assertEquals(200, done.statusCode)
        // The temp file keeps the url's last path segment as its name, and its bytes must equal
        // the body.
        assertTrue(done.tempFilePath.endsWith("data.bin"))
        assertTrue(content.contentEquals(File(done.tempFilePath).readBytes()))
        assertEquals(100, progress.last())
        assertTrue(progress.size > 1)
        // a name with a space
        server.enqueue(MockResponse().setBody("report"))
        // The space is appended to the url string unencoded, and the asserted file name keeps the
        // space rather than an escape.
        call(2, "url" to server.url("/files/").toString() + "my report.txt")
        assertTrue((answer() as DownloadFileSuccess).tempFilePath.endsWith("/my report.txt"))
    }

    @Test
    fun uploadFileSendsAMultipartBody() {
        // The file sits in the activity's cache folder, and its name becomes the part's filename.
        val file = File(launcher.cacheDir, "up.txt").apply { writeText("hello upload") }
        server.enqueue(MockResponse().setBody("stored"))
        call(1, "url" to server.url("/up").toString(), "filePath" to file.path, "name" to "doc", "formData" to _uO("k" to "v"))
        val done = answer() as UploadFileSuccess
        assertEquals("stored", done.data)
        val request = server.takeRequest()
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        // name is the form field of the file part, and each formData entry becomes a part of its
        // own.
        assertTrue(body.contains("name=\"doc\"; filename=\"up.txt\"") && body.contains("hello upload"))
        assertTrue(body.contains("name=\"k\"") && body.contains("v"))
    }

    @Test
    fun anUnreachableHostFailsWithTheModulesCode() {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the request cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        call(0, "url" to "http://127.0.0.1:$port/")
        // The fail result carries the module's NETWORK_INTERRUPTED code for this case.
        assertEquals(NETWORK_INTERRUPTED, (answer() as RequestFail).errCode)
    }
}
