/*
 * Drives `_uni-websocket` through UTSBridge method ids against an OkHttp MockWebServer. The server
 * echoes each text as "echo:" plus the text, and it answers a close with the same code and reason.
 * Callbacks put their results on a shared blocking queue, and next() alternates between draining
 * the Robolectric main looper and a short poll, because the socket's events can start on OkHttp's
 * threads. The second test connects to a port where nothing listens and adds the error listener
 * only after the failure has happened, then checks that the error still arrives.
 */
package uts.sdk.modules.DCloudUniWebsocket

import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** _uni-websocket as the JS side calls it, against a local echo server. */
@RunWith(RobolectricTestRunner::class)
class WebsocketTest {
    /**
     * Filled by the registered callbacks and read only through next(), so events are taken in the
     * order they arrived.
     */
    private val events = LinkedBlockingQueue<Any>()

    /**
     * Up to 100 rounds of idling the main looper and then waiting 50 ms, about five seconds in
     * all, before it fails with no event.
     */
    private fun next(): Any {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no event")
    }

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("_uni-websocket", methodId, arrayOf(*args))

    @Test
    fun aSocketEchoesAMessageAndClosesWithItsCode() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        val server = MockWebServer()
        // Server side: each text message is echoed back with a prefix, and a close from the client
        // is answered with the same code and reason.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("echo:$text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }
        }))
        server.start()
        try {
            // server.url gives an http URL, and replacing http turns it into ws. Method 0 answers
            // an instance id for the task.
            val task = UTSBridge.getJavaScriptClassInstance(call(0, _uO("url" to server.url("/ws").toString().replace("http", "ws"))) as Int)
            // Methods 9, 12 and 10 register the open, message and close listeners before anything
            // is awaited.
            call(9, task, UTSCallback({ events.put("open") }, 1))
            call(12, task, UTSCallback({ events.put((it[0] as OnSocketMessageCallbackResult).data) }, 2))
            call(10, task, UTSCallback({ events.put(it[0]!!) }, 3))
            assertEquals("open", next())
            call(7, task, _uO("data" to "hi"))
            assertEquals("echo:hi", next())
            // Closes with 4000 and "bye"; the server sends them back, so the close result carries
            // the same values.
            call(8, task, _uO("code" to 4000, "reason" to "bye"))
            val closed = next() as OnSocketCloseCallbackResult
            assertEquals(4000, closed.code)
            assertEquals("bye", closed.reason)

            var failCode: Number? = null
            // No waiting follows this call, so the fail callback has already run by the time the
            // assertion reads its errCode.
            call(7, task, _uO("data" to "late", "fail" to UTSCallback({ failCode = (it[0] as SendSocketMessageFail).errCode }, 4)))
            assertEquals(NOT_CONNECTED, failCode)
        } finally {
            // Runs even when an assertion fails, so the server's port and threads do not outlive
            // the test.
            server.shutdown()
        }
    }

    @Test
    fun aListenerAddedInTheTurnThatConnectsHearsTheConnectionsError() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val port = ServerSocket(0).use { it.localPort } // nothing listens there once closed
        val task = UTSBridge.getJavaScriptClassInstance(call(0, _uO("url" to "ws://127.0.0.1:$port/ws")) as Int)
        // the connection fails on OkHttp's thread before the app's code, still in the same main-thread turn, adds its listener
        for (i in 0 until 200) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        call(11, task, UTSCallback({ events.put("error") }, 1))
        // next() idles the looper, which delivers the queued error to the listener added above.
        assertEquals("error", next())
    }
}
