/*
 * connectSocket turns its options into an OkHttp request with headers and subprotocols, records
 * the new SocketTask as lastTask and starts connecting. It reports success as soon as the request
 * is queued, before the socket opens. Each SocketTask is both the handle the caller holds and
 * OkHttp's listener. Listeners registered through it are kept in lists under its lock, then copied
 * and called whenever OkHttp reports open, message, close or failure. send only works while the
 * open flag, set by onOpen and cleared by onClosed or onFailure, is true.
 */
package uts.sdk.modules.DCloudUniWebsocket

import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer

// uni.connectSocket over OkHttp's WebSocket. The global sendSocketMessage/closeSocket/onSocket* act on the socket
// connected last. Callbacks run on the main thread.

const val NOT_CONNECTED = 10002
const val URL_INVALID = 600009
const val NETWORK_INTERRUPTED = 600003

private fun onMain(block: () -> Unit) = ThreadManager.runOnUI(block)

/**
 * One client is shared by every socket and is created at the first connect.
 */
private val client by lazy { OkHttpClient() }

open class GeneralCallbackResult(@JsonNotNull open var errMsg: String) : UTSObject()
open class ConnectSocketSuccess(@JsonNotNull open var errMsg: String) : UTSObject()
interface ConnectSocketFail : IUniError
interface SendSocketMessageFail : IUniError

/**
 * One error type serves both fail interfaces, carrying errCode and errMsg.
 */
open class SocketFailImpl(errCode: Number, errMsg: String) : UniError("uni-websocket", errCode, errMsg), ConnectSocketFail, SendSocketMessageFail

open class OnSocketOpenCallbackResult(@JsonNotNull open var header: Any) : UTSObject()
open class OnSocketMessageCallbackResult(@JsonNotNull open var data: Any) : UTSObject()
open class OnSocketCloseCallbackResult(@JsonNotNull open var code: Number, @JsonNotNull open var reason: String) : UTSObject()
open class OnSocketErrorCallbackResult(@JsonNotNull open var errMsg: String) : UTSObject()

open class ConnectSocketOptions(
    @JsonNotNull open var url: String,
    open var header: UTSJSONObject? = null,
    open var protocols: UTSArray<String>? = null,
    open var success: ((result: ConnectSocketSuccess) -> Unit)? = null,
    open var fail: ((result: ConnectSocketFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

open class SendSocketMessageOptions(
    @JsonNotNull open var data: Any,
    open var success: ((result: GeneralCallbackResult) -> Unit)? = null,
    open var fail: ((result: SendSocketMessageFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Defaults are 1000, normal closure, with an empty reason.
 */
open class CloseSocketOptions(
    open var code: Number? = 1000,
    open var reason: String? = "",
    open var success: ((result: GeneralCallbackResult) -> Unit)? = null,
    open var fail: ((result: GeneralCallbackResult) -> Unit)? = null,
    open var complete: ((result: GeneralCallbackResult) -> Unit)? = null,
) : UTSObject()

open class SocketTask internal constructor() : WebSocketListener() {
    private var socket: WebSocket? = null
    private var open = false
    private val openListeners = mutableListOf<(OnSocketOpenCallbackResult) -> Unit>()
    private val messageListeners = mutableListOf<(OnSocketMessageCallbackResult) -> Unit>()
    private val closeListeners = mutableListOf<(Any) -> Unit>()
    private val errorListeners = mutableListOf<(GeneralCallbackResult) -> Unit>()

    internal fun connect(request: Request) {
        // newWebSocket returns at once; the handshake runs on OkHttp's threads with this task as
        // the listener.
        socket = client.newWebSocket(request, this)
    }

    open fun send(options: SendSocketMessageOptions) {
        val ws = socket
        // When the socket is not open or is null, && skips the when and sent is false. A binary
        // buffer is duplicated so its bytes are copied without moving the source's position; any
        // other data is sent as text via toString.
        val sent = open && ws != null && when (val data = options.data) {
            is ArrayBuffer -> ws.send(data.toByteBuffer().duplicate().let { ByteArray(it.remaining()).also { b -> it.get(b) } }.toByteString())
            else -> ws.send(data.toString())
        }
        if (sent) {
            val res = GeneralCallbackResult("sendSocketMessage:ok")
            options.success?.invoke(res)
            options.complete?.invoke(res)
        } else {
            val error = SocketFailImpl(NOT_CONNECTED, "sendSocketMessage:fail the socket is not connected")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
        }
    }

    open fun close(options: CloseSocketOptions) {
        // A null socket gives null, and null == true is false, so the call fails. A null code is
        // sent as 1000 and a null reason as "".
        val closing = socket?.close((options.code ?: 1000).toInt(), options.reason ?: "") == true
        val res = GeneralCallbackResult(if (closing) "closeSocket:ok" else "closeSocket:fail the socket is not connected")
        if (closing) options.success?.invoke(res) else options.fail?.invoke(res)
        options.complete?.invoke(res)
    }

    /**
     * Registration is locked because tell copies these lists from OkHttp's threads.
     */
    open fun onOpen(callback: (result: OnSocketOpenCallbackResult) -> Unit) = synchronized(this) { openListeners.add(callback); Unit }
    open fun onMessage(callback: (result: OnSocketMessageCallbackResult) -> Unit) = synchronized(this) { messageListeners.add(callback); Unit }
    open fun onClose(callback: (result: Any) -> Unit) = synchronized(this) { closeListeners.add(callback); Unit }
    open fun onError(callback: (result: GeneralCallbackResult) -> Unit) = synchronized(this) { errorListeners.add(callback); Unit }

    private fun <R> tell(listeners: List<(R) -> Unit>, result: R) {
        // The lock covers only the snapshot, so a listener that registers another while running
        // neither changes the list being iterated nor blocks.
        onMain { synchronized(this) { listeners.toList() }.forEach { it(result) } }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        open = true
        // Each header name maps to the single value response.header returns, so a repeated header
        // keeps one value.
        val header = UTSJSONObject().also { o -> response.headers.names().forEach { o[it] = response.header(it) } }
        tell(openListeners, OnSocketOpenCallbackResult(header))
    }

    override fun onMessage(webSocket: WebSocket, text: String) = tell(messageListeners, OnSocketMessageCallbackResult(text))

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
        tell(messageListeners, OnSocketMessageCallbackResult(ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes.toByteArray()))))

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Code 1005 means no status was received and may not be sent in a close frame under RFC
        // 6455, so 1000 is echoed instead. Replying completes the close handshake so that onClosed
        // follows.
        webSocket.close(if (code == 1005) 1000 else code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        open = false
        // Upcast to fit the close listener list; onSocketClose casts it back.
        tell(closeListeners, OnSocketCloseCallbackResult(code, reason) as Any)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        open = false
        // With no message, the exception's class name is used, such as "SocketTimeoutException".
        tell(errorListeners, GeneralCallbackResult(t.message ?: t.javaClass.simpleName))
    }
}

/** The socket that the global functions act on: the one connected last. */
private var lastTask: SocketTask? = null

fun connectSocket(options: ConnectSocketOptions): SocketTask {
    val task = SocketTask()
    val builder = try {
        // Builder.url throws IllegalArgumentException for a URL it cannot parse. The task returned
        // then never connects, and lastTask is left unchanged.
        Request.Builder().url(options.url)
    } catch (e: IllegalArgumentException) {
        val error = SocketFailImpl(URL_INVALID, "connectSocket:fail invalid URL: " + options.url)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
        return task
    }
    // Headers with a null value are skipped; the others are sent as strings.
    options.header?.toMap()?.forEach { (k, v) -> if (v != null) builder.header(k, v.toString()) }
    // ["chat","v2"] becomes "chat,v2"; an empty array adds no header.
    options.protocols?.takeIf { it.isNotEmpty() }?.let { builder.header("Sec-WebSocket-Protocol", it.joinToString(",")) }
    // Set before connecting so that onSocket* calls made right after this return register on this
    // task.
    lastTask = task
    task.connect(builder.build())
    // Reported once the request is queued; a later handshake failure arrives only through the
    // error listeners.
    val res = ConnectSocketSuccess("connectSocket:ok")
    options.success?.invoke(res)
    options.complete?.invoke(res)
    return task
}

private fun noSocket(fail: ((SocketFailImpl) -> Unit)?, complete: ((Any) -> Unit)?) {
    val error = SocketFailImpl(NOT_CONNECTED, "the socket is not connected")
    fail?.invoke(error)
    complete?.invoke(error)
}

/**
 * send returns Unit, which is not null, so noSocket runs only when there is no lastTask.
 */
fun sendSocketMessage(options: SendSocketMessageOptions) =
    lastTask?.send(options) ?: noSocket(options.fail, options.complete)

fun closeSocket(options: CloseSocketOptions) = lastTask?.close(options) ?: run {
    val res = GeneralCallbackResult("closeSocket:fail the socket is not connected")
    options.fail?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * Listeners stay on the task that was current when they were added; with no task, the callback is
 * dropped.
 */
fun onSocketOpen(callback: (result: OnSocketOpenCallbackResult) -> Unit) = lastTask?.onOpen(callback)
fun onSocketMessage(callback: (result: OnSocketMessageCallbackResult) -> Unit) = lastTask?.onMessage(callback)
/**
 * The cast holds because onClosed is the only place close listeners are called, and it passes this
 * type.
 */
fun onSocketClose(callback: (result: OnSocketCloseCallbackResult) -> Unit) = lastTask?.onClose { callback(it as OnSocketCloseCallbackResult) }
fun onSocketError(callback: (result: OnSocketErrorCallbackResult) -> Unit) = lastTask?.onError { callback(OnSocketErrorCallbackResult(it.errMsg)) }
