/*
 * Runs HTTP requests, downloads and multipart uploads asynchronously and hands the results back
 * through option callbacks. Each entry point first validates the URL with requestBuilder; on a bad
 * URL it fails with URL_INVALID and returns a task holding no call. Each call gets its own client,
 * derived from a shared base client that carries the cookie jar. Responses are handled on OkHttp's
 * thread and every callback is handed to onMain. Task objects keep listener collections under
 * locks, so registering a listener may race with delivery.
 */
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uniappxv.utils.ThreadManager
import com.google.gson.JsonParser
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.common.cookie.WebkitCookieManagerProxy
import io.dcloud.uniapp.common.network.supportCronet
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.buffer
import okio.ForwardingSink
import okio.Sink
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

// uni.request / uploadFile / downloadFile over OkHttp, with the WebView's cookies (common.cookie) and Cronet where a
// request asks for QUIC (common.network.CronetHelper). Callbacks run on the main thread.

/** Error codes of the module. */
const val NETWORK_INTERRUPTED = 600003
/**
 * Reported by request, downloadFile and uploadFile when requestBuilder rejects the URL.
 */
const val URL_INVALID = 600009
const val SYSTEM_ERROR = 602001
/**
 * Reported for a missing upload file or a failed read or write while saving a download.
 */
const val FILE_ERROR = 602002

/**
 * Every success, fail, complete and listener call in this file passes through here.
 */
private fun onMain(block: () -> Unit) = ThreadManager.runOnUI(block)

// ---- options and results ----

open class RequestOptions<T>(
    @JsonNotNull open var url: String,
    open var data: Any? = null,
    open var header: UTSJSONObject? = null,
    open var method: String? = "GET",
    open var timeout: Number? = 60000,
    open var enableQuic: Boolean? = false,
    open var dataType: String? = null,
    open var responseType: String? = null,
    open var sslVerify: Boolean? = true,
    open var withCredentials: Boolean? = false,
    open var firstIpv4: Boolean? = false,
    open var enableChunked: Boolean? = false,
    open var success: ((res: RequestSuccess<T>) -> Unit)? = null,
    open var fail: ((res: RequestFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

/**
 * data is null for chunked requests, whose body goes to the chunk listeners instead; header is the
 * map built by headerObject.
 */
open class RequestSuccess<T>(
    open var data: T?,
    @JsonNotNull open var statusCode: Number,
    @JsonNotNull open var header: Any,
    @JsonNotNull open var cookies: UTSArray<String>,
) : UTSObject()

interface RequestFail : IUniError
interface DownloadFileFail : IUniError
interface UploadFileFail : IUniError

/** The error every network call fails with: its code and message. */
open class NetworkFailImpl(errCode: Number, errMsg: String) : UniError("uni-request", errCode, errMsg),
    RequestFail, DownloadFileFail, UploadFileFail

open class RequestTaskOnChunkReceivedListenerResult(@JsonNotNull open var data: ArrayBuffer) : UTSObject()
open class RequestTaskOnHeadersReceivedListenerResult(@JsonNotNull open var header: Any, @JsonNotNull open var statusCode: Number) : UTSObject()

open class DownloadFileOptions(
    @JsonNotNull open var url: String,
    open var header: UTSJSONObject? = null,
    open var filePath: String? = null,
    open var timeout: Number? = 120000,
    open var success: ((res: DownloadFileSuccess) -> Unit)? = null,
    open var fail: ((res: DownloadFileFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

/**
 * tempFilePath is the absolute path of the file the body was written to.
 */
open class DownloadFileSuccess(@JsonNotNull open var tempFilePath: String, @JsonNotNull open var statusCode: Number) : UTSObject()

open class OnProgressDownloadResult(
    @JsonNotNull open var progress: Number,
    @JsonNotNull open var totalBytesWritten: Number,
    @JsonNotNull open var totalBytesExpectedToWrite: Number,
) : UTSObject()

/**
 * name defaults to "file", and uploadFile also falls back to "file" when it is null.
 */
open class UploadFileOptionFiles(open var name: String? = "file", @JsonNotNull open var uri: String, open var file: Any? = null) : UTSObject()

open class UploadFileOptions(
    @JsonNotNull open var url: String,
    open var filePath: String? = null,
    open var name: String? = null,
    open var files: UTSArray<UploadFileOptionFiles>? = null,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = 120000,
    open var success: ((res: UploadFileSuccess) -> Unit)? = null,
    open var fail: ((res: UploadFileFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

open class UploadFileSuccess(@JsonNotNull open var data: String, @JsonNotNull open var statusCode: Number) : UTSObject()

open class OnProgressUpdateResult(
    @JsonNotNull open var progress: Number,
    @JsonNotNull open var totalBytesSent: Number,
    @JsonNotNull open var totalBytesExpectedToSend: Number,
) : UTSObject()

// ---- the client ----

/** OkHttp's cookie jar over the WebView's cookie store, which pages and requests share. */
private object WebkitCookieJar : CookieJar {
    // Built lazily, so the proxy is created only when a request first needs cookies.
    private val cookies by lazy { WebkitCookieManagerProxy() }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each cookie is stored as one Set-Cookie line for the URL, the same shape a response
        // header would give the store.
        this.cookies.put(url.toUri(), mutableMapOf("Set-Cookie" to cookies.map { it.toString() }.toMutableList()))
    }

    // The store returns Cookie header values such as "a=1; b=2"; they are split at ';' and each
    // pair is parsed against the URL, and pairs that fail to parse are dropped.
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies.get(url.toUri(), emptyMap())["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .mapNotNull { Cookie.parse(url, it.trim()) }
}

/**
 * Built once; client() derives per-call variants with newBuilder, which share its connection pool
 * and dispatcher.
 */
private val baseClient: OkHttpClient by lazy { OkHttpClient.Builder().cookieJar(WebkitCookieJar).build() }

private object TrustAll : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}

/**
 * One timeout applies to connect, read and write alike: null gives 60000 ms, and 15000 gives 15 s
 * for each.
 */
private fun client(timeout: Number?, sslVerify: Boolean = true, quic: Boolean = false): OkHttpClient {
    val ms = (timeout ?: 60000).toLong()
    val builder = baseClient.newBuilder()
        .connectTimeout(ms, TimeUnit.MILLISECONDS).readTimeout(ms, TimeUnit.MILLISECONDS).writeTimeout(ms, TimeUnit.MILLISECONDS)
    if (!sslVerify) {
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }
        builder.sslSocketFactory(context.socketFactory, TrustAll).hostnameVerifier { _, _ -> true }
    }
    if (quic) builder.supportCronet()
    return builder.build()
}

/**
 * Repeated headers are joined with ", ", so two Set-Cookie lines become one value.
 */
private fun headerObject(response: Response): UTSJSONObject =
    UTSJSONObject().also { o -> response.headers.names().forEach { name -> o[name] = response.headers.values(name).joinToString(", ") } }

private fun requestBuilder(url: String, header: UTSJSONObject?): Request.Builder? {
    // An unparsable URL, or one whose scheme is not http or https, gives null, which callers
    // report as URL_INVALID.
    val httpUrl = url.toHttpUrlOrNull() ?: return null
    val builder = Request.Builder().url(httpUrl)
    // header() replaces any earlier value for the same name; null values are skipped and other
    // values are stringified.
    header?.toMap()?.forEach { (k, v) -> if (v != null) builder.header(k, v.toString()) }
    return builder
}

/**
 * Falls back to the exception's class name when it has no message, e.g. "network interrupted:
 * SocketTimeoutException".
 */
private fun failure(e: IOException): NetworkFailImpl =
    NetworkFailImpl(NETWORK_INTERRUPTED, "network interrupted: " + (e.message ?: e.javaClass.simpleName))

// ---- request ----

open class RequestTask(private val call: Call?) {
    // Both maps take ids from one counter, so an id is unique within a task across both kinds of
    // listener.
    private val chunkListeners = LinkedHashMap<Int, (RequestTaskOnChunkReceivedListenerResult) -> Unit>()
    private val headersListeners = LinkedHashMap<Int, (RequestTaskOnHeadersReceivedListenerResult) -> Unit>()
    private var nextId = 1

    // A task returned after a URL failure holds no call, so abort does nothing for it.
    open fun abort() {
        call?.cancel()
    }

    open fun onChunkReceived(listener: (RequestTaskOnChunkReceivedListenerResult) -> Unit): Number =
        synchronized(this) { nextId++.also { chunkListeners[it] = listener } }

    /** Removes one listener (its id or the function), or all without one. */
    open fun offChunkReceived(listener: Any?) = synchronized(this) { remove(chunkListeners, listener) }

    open fun onHeadersReceived(listener: (RequestTaskOnHeadersReceivedListenerResult) -> Unit): Number =
        synchronized(this) { nextId++.also { headersListeners[it] = listener } }

    open fun offHeadersReceived(listener: Any?) = synchronized(this) { remove(headersListeners, listener) }

    // null clears the map, a Number removes by id, and any other value removes the first entry
    // whose function equals it.
    private fun remove(map: MutableMap<Int, *>, listener: Any?) {
        when (listener) {
            null -> map.clear()
            is Number -> map.remove(listener.toInt())
            else -> map.values.remove(listener)
        }
    }

    // Called on OkHttp's thread with a fresh copy of each read, so a listener that runs later
    // still sees its own bytes.
    internal fun chunk(bytes: ByteArray) {
        val result = RequestTaskOnChunkReceivedListenerResult(ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes)))
        // Listeners are snapshotted under the lock, then each delivery is posted to the main
        // thread separately.
        synchronized(this) { chunkListeners.values.toList() }.forEach { l -> onMain { l(result) } }
    }

    internal fun headers(response: Response) {
        val result = RequestTaskOnHeadersReceivedListenerResult(headerObject(response), response.code)
        synchronized(this) { headersListeners.values.toList() }.forEach { l -> onMain { l(result) } }
    }
}

/**
 * Strings pass through as they are. UTSJSONObject entries become URL-encoded k=v pairs joined by
 * &, so {a: "x y", b: null} gives "a=x+y&b=". Any other type gives "".
 */
private fun queryString(data: Any?): String = when (data) {
    null -> ""
    is String -> data
    is UTSJSONObject -> data.toMap().entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v?.toString() ?: "", "UTF-8")
    }
    else -> ""
}

/**
 * Order matters: ArrayBuffer and String data are sent raw whatever the content type. Only after
 * that does a form content type turn data into a query string, and everything else, including null
 * for JSON, is handled below.
 */
private fun requestBody(data: Any?, contentType: String): RequestBody {
    val type = contentType.toMediaTypeOrNull()
    return when {
        // Copies from a duplicate, so the ArrayBuffer's own buffer position is left unchanged.
        data is ArrayBuffer -> data.toByteBuffer().let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }.toRequestBody(type)
        data is String -> data.toRequestBody(type)
        contentType.startsWith("application/x-www-form-urlencoded") -> queryString(data).toRequestBody(type)
        // Null data under a non-form content type sends an empty body rather than the JSON text
        // "null".
        data == null -> ByteArray(0).toRequestBody(type)
        else -> JSON.stringify(data).toRequestBody(type)
    }
}

/** The response body as the options ask: an ArrayBuffer, parsed JSON (text that does not parse stays text), or text. */
private fun responseData(bytes: ByteArray, dataType: String?, responseType: String?): Any? {
    // A responseType of "arraybuffer" takes precedence over dataType.
    if (responseType == "arraybuffer") return ArrayBuffer.fromByteBuffer(ByteBuffer.wrap(bytes))
    val text = String(bytes, Charsets.UTF_8)
    // Any dataType other than "json" returns the text; null or "json" tries to parse it.
    if (dataType != null && dataType != "json") return text
    return try {
        JSON.fromJson(JsonParser.parseString(text))
    } catch (_: Exception) {
        text
    }
}

fun <T> request(options: RequestOptions<T>): RequestTask {
    // Posts fail and then complete to the main thread, with the same error object.
    val fail = { e: NetworkFailImpl -> onMain { options.fail?.invoke(e); options.complete?.invoke(e) } }
    val method = (options.method ?: "GET").uppercase()
    var url = options.url
    if ((method == "GET" || method == "HEAD") && options.data != null) {
        val query = queryString(options.data)
        if (query.isNotEmpty()) url += (if (url.contains("?")) "&" else "?") + query
    }
    val builder = requestBuilder(url, options.header)
    if (builder == null) {
        fail(NetworkFailImpl(URL_INVALID, "invalid URL: " + options.url))
        return RequestTask(null)
    }
    // Every other method always sends a body. Content-Type is looked up case-insensitively in the
    // given header and defaults to JSON in UTF-8.
    if (method != "GET" && method != "HEAD") {
        val contentType = options.header?.toMap()?.entries?.firstOrNull { it.key.equals("Content-Type", true) }?.value?.toString()
            ?: "application/json; charset=utf-8"
        builder.method(method, requestBody(options.data, contentType))
    } else {
        // OkHttp rejects a body on GET and HEAD, so these get null.
        builder.method(method, null)
    }
    // Only an explicit true enables QUIC; the client is built for this call from options.timeout.
    val call = client(options.timeout, options.sslVerify != false, options.enableQuic == true).newCall(builder.build())
    val task = RequestTask(call)
    call.enqueue(object : Callback {
        // Connection errors, timeouts and cancellation before a response arrives all end here.
        override fun onFailure(call: Call, e: IOException) = fail(failure(e))

        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path, including when an exception is thrown.
            try { response.use {
                // The header listeners fire before any body bytes are read.
                task.headers(response)
                // Relies on OkHttp giving every response passed to onResponse a body.
                val source = response.body!!.source()
                val bytes: ByteArray
                // In chunked mode each read of up to 8192 bytes goes to the chunk listeners, and
                // the final success carries null data.
                if (options.enableChunked == true) {
                    val buffer = ByteArray(8192)
                    val stream = source.inputStream()
                    while (true) {
                        val n = stream.read(buffer)
                        if (n < 0) break
                        task.chunk(buffer.copyOf(n))
                    }
                    bytes = ByteArray(0)
                } else {
                    bytes = source.readByteArray()
                }
                // The cast is unchecked: data is whatever responseData built (text, ArrayBuffer or
                // parsed JSON), not verified against T.
                @Suppress("UNCHECKED_CAST")
                val data = if (options.enableChunked == true) null else responseData(bytes, options.dataType, options.responseType) as T?
                val cookies = UTSArray(response.headers.values("Set-Cookie"))
                // Success is reported for any status code, 4xx and 5xx included; callers must
                // inspect statusCode.
                val result = RequestSuccess(data, response.code, headerObject(response) as Any, cookies)
                onMain { options.success?.invoke(result); options.complete?.invoke(result) }
            } } catch (e: IOException) {
                // A read broken off mid-body, for example after abort, is reported as
                // NETWORK_INTERRUPTED.
                fail(failure(e))
            }
        }
    })
    return task
}

// ---- download ----

open class DownloadTask(private val call: Call?) {
    /**
     * Synchronized on the list itself; progress copies it before posting.
     */
    private val listeners = mutableListOf<(OnProgressDownloadResult) -> Unit>()

    open fun abort() {
        call?.cancel()
    }

    open fun onProgressUpdate(callback: (OnProgressDownloadResult) -> Unit) {
        synchronized(listeners) { listeners.add(callback) }
    }

    internal fun progress(result: OnProgressDownloadResult) =
        synchronized(listeners) { listeners.toList() }.forEach { l -> onMain { l(result) } }
}

/** Where a download goes: the asked path (relative ones under the app's paths), else a new file in the cache. */
private fun downloadTarget(filePath: String?, url: String): File {
    if (!filePath.isNullOrEmpty()) {
        // An absolute path is used as given; any other path goes through convert2AbsFullPath.
        return File(if (filePath.startsWith("/")) filePath else UTSAndroid.convert2AbsFullPath(filePath))
    }
    val name = (url.toHttpUrlOrNull()?.pathSegments?.lastOrNull() ?: "").substringAfterLast('/').ifEmpty { "download" }
    // Each download without a filePath gets a directory named by the current time in milliseconds.
    val dir = File(UTSAndroid.getAppContext().cacheDir, "uni-download/" + System.currentTimeMillis())
    return File(dir, name)
}

fun downloadFile(options: DownloadFileOptions): DownloadTask {
    val fail = { e: NetworkFailImpl -> onMain { options.fail?.invoke(e); options.complete?.invoke(e) } }
    val builder = requestBuilder(options.url, options.header)
    if (builder == null) {
        fail(NetworkFailImpl(URL_INVALID, "invalid URL: " + options.url))
        return DownloadTask(null)
    }
    val call = client(options.timeout).newCall(builder.build())
    val task = DownloadTask(call)
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = fail(failure(e))

        override fun onResponse(call: Call, response: Response) {
            response.use {
                val body = response.body!!
                // contentLength is -1 when the length is unknown; progress then stays 0 and the
                // expected total is reported as the bytes written so far.
                val total = body.contentLength()
                val file = downloadTarget(options.filePath, options.url)
                try {
                    // mkdirs creates the time-named directory or the asked path's parents; if that
                    // fails, opening the stream throws and lands in the catch below.
                    file.parentFile?.mkdirs()
                    var written = 0L
                    var lastPercent = -1
                    file.outputStream().use { out ->
                        val input = body.byteStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            written += n
                            // Progress is an integer percent, so 2,500 of 10,000 bytes gives 25;
                            // listeners are called only when it changes, at most 101 times for a
                            // known length.
                            val percent = if (total > 0) (written * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                task.progress(OnProgressDownloadResult(percent, written, if (total > 0) total else written))
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Any IOException during the copy, from the network read or from the file, is
                    // reported as FILE_ERROR.
                    fail(NetworkFailImpl(FILE_ERROR, "write file failed: " + e.message))
                    return
                }
                // Success is reported whatever the status code, with the body saved to the file.
                val result = DownloadFileSuccess(file.absolutePath, response.code)
                onMain { options.success?.invoke(result); options.complete?.invoke(result) }
            }
        }
    })
    return task
}

// ---- upload ----

open class UploadTask(private val call: Call?) {
    private val listeners = mutableListOf<(OnProgressUpdateResult) -> Unit>()

    open fun abort() {
        call?.cancel()
    }

    open fun onProgressUpdate(callback: (OnProgressUpdateResult) -> Unit) {
        synchronized(listeners) { listeners.add(callback) }
    }

    internal fun progress(result: OnProgressUpdateResult) =
        synchronized(listeners) { listeners.toList() }.forEach { l -> onMain { l(result) } }
}

/** A body that tells how much of it was written. */
private class CountingBody(private val body: RequestBody, private val onWritten: (Long, Long) -> Unit) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    /**
     * Wraps the sink so each write reports the running total, then flushes so the last bytes are
     * counted before writeTo returns.
     */
    override fun writeTo(sink: BufferedSink) {
        // -1 when a part's length is unknown, and the callback then sees a non-positive total.
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: okio.Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // Counted after the write, so written never exceeds what reached the sink.
                written += byteCount
                onWritten(written, total)
            }
        }
        // The body writes into this new buffer, which passes data down to the counting sink in
        // segments.
        val buffered = (counting as Sink).buffer()
        body.writeTo(buffered)
        buffered.flush()
    }
}

private fun localFile(path: String): File =
    File(if (path.startsWith("file://")) URI(path).path else if (path.startsWith("/")) path else UTSAndroid.convert2AbsFullPath(path))

fun uploadFile(options: UploadFileOptions): UploadTask {
    val fail = { e: NetworkFailImpl -> onMain { options.fail?.invoke(e); options.complete?.invoke(e) } }
    val builder = requestBuilder(options.url, options.header)
    if (builder == null) {
        fail(NetworkFailImpl(URL_INVALID, "invalid URL: " + options.url))
        return UploadTask(null)
    }
    val parts = MultipartBody.Builder().setType(MultipartBody.FORM)
    // Form fields are added before the files; null values become "".
    options.formData?.toMap()?.forEach { (k, v) -> parts.addFormDataPart(k, v?.toString() ?: "") }
    // files wins over filePath when both are given; with neither, the body holds only the form
    // fields.
    val files = options.files?.map { it.name to it.uri }?.toList()
        ?: if (options.filePath != null) listOf(options.name to options.filePath!!) else emptyList()
    for ((name, uri) in files) {
        val file = localFile(uri)
        // Every file is checked before any request is made; the first missing one fails the upload
        // and returns a task holding no call.
        if (!file.isFile) {
            fail(NetworkFailImpl(FILE_ERROR, "file not found: $uri"))
            return UploadTask(null)
        }
        // Each file part uses the file's own name as the filename and application/octet-stream as
        // its type.
        parts.addFormDataPart(name ?: "file", file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
    }
    // lateinit because the counting callback refers to the task, which is built after the body;
    // the callback runs only while the call writes, after task is set.
    lateinit var task: UploadTask
    var lastPercent = -1
    // Percent comes from the bytes written: 50,000 of 200,000 gives 25, and only changes are
    // reported.
    val body = CountingBody(parts.build()) { written, total ->
        val percent = if (total > 0) (written * 100 / total).toInt() else 0
        if (percent != lastPercent) {
            lastPercent = percent
            task.progress(OnProgressUpdateResult(percent, written, total))
        }
    }
    // post sets the method to POST on the builder that already holds the URL and headers.
    val call = client(options.timeout).newCall(builder.post(body).build())
    task = UploadTask(call)
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = fail(failure(e))

        override fun onResponse(call: Call, response: Response) {
            val result = try {
                // The whole response body is read as a string; a read error becomes
                // NETWORK_INTERRUPTED and the function returns before success.
                response.use { UploadFileSuccess(response.body!!.string(), response.code) }
            } catch (e: IOException) {
                fail(failure(e))
                return
            }
            onMain { options.success?.invoke(result); options.complete?.invoke(result) }
        }
    })
    return task
}
