/*
 * Bridges cookies and a CDN access token (the "ca" value) between the WebView CookieManager, an
 * in-memory per-host cookie map and hand-made HttpURLConnection fetches, on API 28 and older only.
 * interceptRequestWithCookies is the entry point: it picks carview entry pages and CarHtml
 * documents, builds a Cookie header with collectCookieHeader, and fetches through openWithCookie,
 * which saves Set-Cookie at every redirect hop. The token is learned from the carview page script,
 * from Set-Cookie or from rememberCdnCa, and is kept in lastCdnCa, the cookie store and
 * memoryCookies. Later CarHtml fetches carry it as a query parameter, a request header and a
 * cookie, and their HTML is rewritten so the page's own requests carry it too. onMainFrameStarted
 * clears memoryCookies on a carview entry load, but lastCdnCa stays set.
 */
package uts.sdk.modules.aimcbdNativeWebview

import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.jvm.JvmStatic

object AimcbdWebViewCookieHelper {
	private const val CDN_CA_NAME = "aimcbd_cdn_ca"
	/**
	 * Captures the first quoted value assigned with `var ca =`, in either quote style and any
	 * case, so `var ca = 'abc';` yields group 1 "abc".
	 */
	private val CARVIEW_CA_PATTERN = Pattern.compile("var\\s+ca\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE)
	/**
	 * Keyed by lowercased host; each value is a "name=value; name2=value2" list built with
	 * mergeCookiePair. collectCookieHeader reads it first, so any same-named cookie from
	 * CookieManager overrides it.
	 */
	private val memoryCookies = ConcurrentHashMap<String, String>()

	@Volatile
	private var lastCdnCa: String = ""

	@JvmStatic
	fun flushCookies() {
		// Errors are swallowed, so callers can flush after setCookie without guarding.
		try {
			CookieManager.getInstance().flush()
		} catch (_ex: Throwable) {
		}
	}

	@JvmStatic
	fun onMainFrameStarted(pageUrl: String?) {
		val u = (pageUrl ?: "").trim()
		if (u.isEmpty()) return
		// Only a carview entry load resets the memory map. The CookieManager store and lastCdnCa
		// are left as they are.
		if (isCarviewEntryUrl(u)) {
			memoryCookies.clear()
		}
	}

	// Android 9 (API 28) and older get cookies bridged by hand
	@JvmStatic
	fun needsManualCookieBridge(): Boolean {
		return Build.VERSION.SDK_INT <= 28
	}

	// Reduces an http(s) URL to "scheme://host[:port]/"; anything else is returned trimmed
	@JvmStatic
	fun resolveCookieOriginUrl(rawUrl: String): String {
		val t = rawUrl.trim()
		if (t.isEmpty()) return t
		try {
			val uri = Uri.parse(t)
			val scheme = uri.scheme?.lowercase(Locale.US)
			if (scheme == "http" || scheme == "https") {
				val host = uri.host
				if (host != null) {
					val port = uri.port
					if (port > 0 && port != 80 && port != 443) {
						return "$scheme://$host:$port/"
					}
					return "$scheme://$host/"
				}
			}
		} catch (_ex: Throwable) {
		}
		return t
	}

	/**
	 * Returns null for relative URLs and for anything Uri cannot give a host for.
	 */
	private fun hostKey(url: String): String? {
		return try {
			Uri.parse(url).host?.lowercase(Locale.US)
		} catch (_ex: Throwable) {
			null
		}
	}

	private fun isWwwAimcbdHost(host: String?): Boolean {
		return host?.lowercase(Locale.US) == "www.portal.example"
	}

	private fun isWwwAimcbdUrl(url: String): Boolean {
		val t = url.trim()
		if (t.isEmpty()) return false
		val low = t.lowercase(Locale.US)
		// Protocol-relative URLs count only when the host is exactly the portal host, either bare
		// or followed by a slash.
		if (low.startsWith("//")) return low.startsWith("//www.portal.example/") || low == "//www.portal.example"
		// relative URLs belong to the same site
		if (!low.contains("://")) return true
		return isWwwAimcbdHost(hostKey(t))
	}

	private fun isCarviewEntryUrl(url: String): Boolean {
		// Relative URLs pass the host check. The two markers may appear anywhere and in any order,
		// e.g. "/plugin.php?id=x&ac=carview".
		if (!isWwwAimcbdUrl(url)) return false
		val low = url.lowercase(Locale.US)
		return low.contains("plugin.php") && low.contains("ac=carview")
	}

	private fun isCarHtmlAuthUrl(url: String): Boolean {
		if (!isWwwAimcbdUrl(url)) return false
		var decoded = url
		try {
			// Decoding first means an encoded path such as "%2FCarHtml%2F" also matches. The check
			// ignores case.
			decoded = Uri.decode(url) ?: url
		} catch (_ex: Throwable) {
		}
		return decoded.lowercase(Locale.US).contains("/carhtml/")
	}

	private fun isCdnAuthExemptPath(url: String): Boolean {
		// Only path plus query are tested, so words in the host cannot trigger an exemption. If
		// parsing fails, the whole URL is tested.
		var pathLower = url
		try {
			val uri = Uri.parse(url)
			val path = uri.path ?: url
			val query = uri.query
			pathLower = if (query.isNullOrBlank()) path else "$path?$query"
		} catch (_ex: Throwable) {
		}
		try {
			pathLower = Uri.decode(pathLower) ?: pathLower
		} catch (_ex: Throwable) {
		}
		val low = pathLower.lowercase(Locale.US)
		// These three patterns are mirrored in the injected JavaScript withCa, so both must change
		// together. For example "/x/pdf/a" and "/page_header.html" are exempt.
		if (Regex("/(pdf|templates|newpdf|viewthumbnail)/|_(header|right|toolbar|flow)\\.html").containsMatchIn(low)) return true
		// The extension must end the string or be followed by '?', so "a.css?v=1" is exempt and
		// "a.jsonp" is not.
		if (Regex("\\.(css|js|mjs|map|woff2?|ttf|otf|gif)(\\?|$)").containsMatchIn(low)) return true
		if (Regex("\\b(honda|assets|fonts?)\\b").containsMatchIn(low)) return true
		return false
	}

	private fun needsCdnCaAuth(url: String): Boolean {
		if (!isCarHtmlAuthUrl(url)) return false
		return !isCdnAuthExemptPath(url)
	}

	private fun appendCaQuery(url: String, ca: String): String {
		val c = ca.trim()
		if (c.isEmpty()) return url
		if (!isWwwAimcbdUrl(url)) return url
		if (url.contains("aimcbd_cdn_ca=", ignoreCase = true)) return url
		val hash = url.indexOf('#')
		val body = if (hash >= 0) url.substring(0, hash) else url
		val tail = if (hash >= 0) url.substring(hash) else ""
		val sep = if (body.contains('?')) "&" else "?"
		return body + sep + CDN_CA_NAME + "=" + Uri.encode(c) + tail
	}

	/**
	 * Matches only quoted src/href attributes. The closing quote must match the opening one, so
	 * unquoted values are left alone.
	 */
	private fun appendCaToHtmlAssetUrls(html: String, ca: String): String {
		val c = ca.trim()
		if (c.isEmpty()) return html
		val encoded = Uri.encode(c)
		val pattern = Pattern.compile("(?i)(\\b(?:src|href)\\s*=\\s*)([\"'])([^\"']+)\\2")
		val matcher = pattern.matcher(html)
		val out = StringBuffer()
		while (matcher.find()) {
			val prefix = matcher.group(1) ?: ""
			var value = matcher.group(3) ?: ""
			val quote = matcher.group(2) ?: "\""
			val low = value.lowercase(Locale.US)
			if (low.startsWith("data:") || low.startsWith("blob:") || low.startsWith("javascript:") || low.startsWith("mailto:") || low.contains("aimcbd_cdn_ca=")) {
				// quoteReplacement is needed because attribute values can contain '$' or '\',
				// which appendReplacement would otherwise read as group references.
				matcher.appendReplacement(out, Matcher.quoteReplacement(prefix + quote + value + quote))
				continue
			}
			val resolved =
				if (low.contains("://") || low.startsWith("//")) value else "https://www.portal.example/CarHtml/rel/$value"
			if (needsCdnCaAuth(resolved)) {
				val sep = if (value.contains("?")) "&aimcbd_cdn_ca=" else "?aimcbd_cdn_ca="
				value = value + sep + encoded
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(prefix + quote + value + quote))
		}
		matcher.appendTail(out)
		return out.toString()
	}

	private fun sanitizeSetCookieForLegacyWebView(setCookie: String): String {
		// On newer API levels the value is only trimmed. On legacy ones every SameSite attribute
		// is removed: "a=1; Path=/; SameSite=None; Secure" becomes "a=1; Path=/; Secure".
		if (!needsManualCookieBridge()) return setCookie.trim()
		return setCookie.trim()
			.replace(Regex("(?i);\\s*samesite=[^;]*"), "")
			.trim()
	}

	/**
	 * Replaces the first case-insensitive name match in place and keeps the order, or appends when
	 * none matches. Entries with no name are kept as they are. For example, existing "a=1; B=2"
	 * with name "b" and value "3" gives "a=1; b=3".
	 */
	private fun mergeCookiePair(existing: String?, name: String, value: String): String {
		val pair = "$name=$value"
		if (existing.isNullOrBlank()) return pair
		val parts = existing.split(";").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
		var replaced = false
		for (i in parts.indices) {
			val eq = parts[i].indexOf('=')
			if (eq <= 0) continue
			if (parts[i].substring(0, eq).trim().equals(name, ignoreCase = true)) {
				parts[i] = pair
				replaced = true
				break
			}
		}
		if (!replaced) parts.add(pair)
		return parts.joinToString("; ")
	}

	private fun parseSetCookieHeader(setCookie: String): Pair<String, String>? {
		// Only the segment before the first ';' is the cookie; attributes are ignored. The split
		// is at the first '=', so "t=a=b" gives value "a=b", while "=x" and "flag" give null.
		val first = setCookie.split(";")[0].trim()
		val eq = first.indexOf('=')
		if (eq <= 0) return null
		val name = first.substring(0, eq).trim()
		if (name.isEmpty()) return null
		val value = first.substring(eq + 1).trim()
		return Pair(name, value)
	}

	private fun extractCdnCaFromCookieHeader(header: String?): String? {
		if (header.isNullOrBlank()) return null
		for (part in header.split(";")) {
			val trimmed = part.trim()
			val eq = trimmed.indexOf('=')
			if (eq <= 0) continue
			if (trimmed.substring(0, eq).trim().equals(CDN_CA_NAME, ignoreCase = true)) {
				val value = trimmed.substring(eq + 1).trim()
				return if (value.isEmpty()) null else normalizeCaToken(value)
			}
		}
		return null
	}

	/**
	 * Percent-decodes only when a '%' is present, and keeps the raw text if decoding yields an
	 * empty string or throws. For example "a%2Fb" becomes "a/b".
	 */
	private fun normalizeCaToken(raw: String): String {
		val t = raw.trim()
		if (t.isEmpty()) return ""
		if (!t.contains('%')) return t
		return try {
			Uri.decode(t)?.takeIf { it.isNotEmpty() }?.trim() ?: t
		} catch (_ex: Throwable) {
			t
		}
	}

	@JvmStatic
	fun collectCookieHeader(url: String): String? {
		val host = hostKey(url)
		val merged = StringBuilder()
		if (host != null) {
			// Builds the header in order: memory map, then CookieManager for the exact URL, then
			// its origin, then the portal root for portal hosts. Each later source overrides
			// same-named entries from earlier ones. A CookieManager failure keeps whatever was
			// merged so far.
			memoryCookies[host]?.trim()?.takeIf { it.isNotEmpty() }?.let { merged.append(it) }
		}
		val cm = CookieManager.getInstance()
		try {
			cm.getCookie(url)?.trim()?.takeIf { it.isNotEmpty() }?.let {
				if (merged.isEmpty()) merged.append(it)
				else merged.clear().append(mergeCookieLists(merged.toString(), it))
			}
			val origin = resolveCookieOriginUrl(url)
			if (origin != url) {
				cm.getCookie(origin)?.trim()?.takeIf { it.isNotEmpty() }?.let {
					if (merged.isEmpty()) merged.append(it)
					else merged.clear().append(mergeCookieLists(merged.toString(), it))
				}
			}
			if (isWwwAimcbdHost(host)) {
				cm.getCookie("https://www.portal.example/")?.trim()?.takeIf { it.isNotEmpty() }?.let {
					if (merged.isEmpty()) merged.append(it)
					else merged.clear().append(mergeCookieLists(merged.toString(), it))
				}
			}
		} catch (_ex: Throwable) {
		}
		// The ca cookie is finally forced to lastCdnCa, or else to the normalized value already in
		// the header. The result is null when nothing was found.
		val ca = lastCdnCa.trim().ifEmpty { extractCdnCaFromCookieHeader(merged.toString()).orEmpty() }
		var header =
			if (merged.isEmpty()) null else merged.toString()
		if (ca.isNotEmpty()) {
			val base = header ?: ""
			header = mergeCookiePair(if (base.isBlank()) null else base, CDN_CA_NAME, ca)
		}
		return header?.takeIf { it.isNotBlank() }
	}

	/**
	 * Entries in b override same-named ones in a. Entries in b without a name are dropped.
	 */
	private fun mergeCookieLists(a: String, b: String): String {
		var out = a
		for (part in b.split(";")) {
			val trimmed = part.trim()
			val eq = trimmed.indexOf('=')
			if (eq <= 0) continue
			val name = trimmed.substring(0, eq).trim()
			val value = trimmed.substring(eq + 1).trim()
			out = mergeCookiePair(out, name, value)
		}
		return out
	}

	@JvmStatic
	fun rememberCdnCa(caToken: String) {
		val ca = normalizeCaToken(caToken)
		if (ca.isEmpty()) return
		storeCdnCaToken("https://www.portal.example/", ca)
	}

	@JvmStatic
	fun hasCdnCa(): Boolean {
		return lastCdnCa.trim().isNotEmpty()
	}

	/**
	 * lastCdnCa is set before any cookie write. The cookie is written with and without Secure, on
	 * the portal root and also on the page origin when that is a portal host. It is then merged
	 * into the memory entry for the portal host, and cookies are flushed.
	 */
	private fun storeCdnCaToken(pageUrl: String, caToken: String) {
		val ca = normalizeCaToken(caToken)
		if (ca.isEmpty()) return
		lastCdnCa = ca
		val pageOrigin = resolveCookieOriginUrl(pageUrl)
		val cm = CookieManager.getInstance()
		fun write(origin: String, secure: Boolean) {
			val base = "$CDN_CA_NAME=$ca; Path=/"
			val cookie = if (secure) "$base; Secure" else base
			try {
				cm.setCookie(origin, cookie)
			} catch (_ex: Throwable) {
			}
		}
		write("https://www.portal.example/", true)
		write("https://www.portal.example/", false)
		if (isWwwAimcbdHost(hostKey(pageOrigin))) {
			write(pageOrigin, true)
			write(pageOrigin, false)
		}
		val wwwKey = "www.portal.example"
		memoryCookies[wwwKey] = mergeCookiePair(memoryCookies[wwwKey], CDN_CA_NAME, ca)
		flushCookies()
	}

	private fun extractCdnCaFromCarviewHtml(html: String): String? {
		val m = CARVIEW_CA_PATTERN.matcher(html)
		// Only the first match is used, and an empty capture gives null.
		if (!m.find()) return null
		val ca = m.group(1)?.trim()
		return ca?.takeIf { it.isNotEmpty() }?.let { normalizeCaToken(it) }
	}

	/**
	 * Hooks a bridge call right after the exact statement `var ca = '<ca>';` or its double-quoted
	 * form, with single spaces. Pages written differently are returned unchanged. Every occurrence
	 * is replaced, and a page that already mentions the bridge call is skipped.
	 */
	private fun patchCarviewHtmlForLegacy(html: String, ca: String): String {
		if (ca.isEmpty()) return html
		if (html.contains("AimcbdNativeBridge.storeCdnCa")) return html
		val single = "var ca = '" + ca + "';"
		val doubleQ = "var ca = \"" + ca + "\";"
		val hook =
			"try{if(window.AimcbdNativeBridge&&AimcbdNativeBridge.storeCdnCa){AimcbdNativeBridge.storeCdnCa(ca);}}catch(_e){}"
		return when {
			html.contains(single) -> html.replace(single, single + hook)
			html.contains(doubleQ) -> html.replace(doubleQ, doubleQ + hook)
			else -> html
		}
	}

	private fun shouldProxyRequest(url: String): Boolean {
		if (isCarviewEntryUrl(url)) return true
		return needsCdnCaAuth(url)
	}

	/**
	 * A quoted value is unquoted: "text/html; charset='ISO-8859-1'" gives ISO-8859-1. A missing or
	 * empty charset gives the fallback.
	 */
	private fun parseCharset(contentType: String?, fallback: String = "UTF-8"): String {
		if (contentType.isNullOrBlank()) return fallback
		val m = Regex("(?i)charset\\s*=\\s*([^;]+)").find(contentType) ?: return fallback
		return m.groupValues[1].trim().trim('"', '\'').ifEmpty { fallback }
	}

	private fun shouldSkipForwardHeader(name: String): Boolean {
		// Cookie is replaced by the bridged header, and Accept-Encoding is forced to identity
		// later. Conditional headers are dropped because a 304 would fall into openWithCookie's
		// 3xx branch with no Location and throw.
		return name.equals("Cookie", ignoreCase = true) ||
			name.equals("Host", ignoreCase = true) ||
			name.equals("Connection", ignoreCase = true) ||
			name.equals("Content-Length", ignoreCase = true) ||
			name.equals("Content-Encoding", ignoreCase = true) ||
			name.equals("Transfer-Encoding", ignoreCase = true) ||
			name.equals("Accept-Encoding", ignoreCase = true) ||
			name.equals("If-None-Match", ignoreCase = true) ||
			name.equals("If-Modified-Since", ignoreCase = true)
	}

	private fun openResponseStream(conn: HttpURLConnection, code: Int): InputStream {
		// For codes 400 and up the error body is read, since inputStream throws there. It falls
		// back to inputStream when errorStream is null.
		var stream: InputStream = if (code >= 400) {
			try {
				conn.errorStream ?: conn.inputStream
			} catch (_ex: Throwable) {
				conn.inputStream
			}
		} else {
			conn.inputStream
		}
		val enc = (conn.contentEncoding ?: "").lowercase(Locale.US)
		try {
			// The body is decoded even though identity was requested. If building the decompressor
			// fails, for example on a bad gzip header, the raw stream is returned.
			stream = when {
				enc.contains("gzip") -> GZIPInputStream(stream)
				enc.contains("deflate") -> InflaterInputStream(stream)
				else -> stream
			}
		} catch (_ex: Throwable) {
		}
		return stream
	}

	private fun buildResponse(
		mime: String?,
		charset: String?,
		code: Int,
		stream: InputStream?,
		headers: Map<String, String>?
	): WebResourceResponse {
		val statusText = when (code) {
			200 -> "OK"
			403 -> "Forbidden"
			in 400..499 -> "Error"
			in 500..599 -> "Server Error"
			else -> "OK"
		}
		// Encoding and length are removed because the body handed over is already decoded or
		// rewritten. Every caller in this object passes null headers.
		val filtered = HashMap<String, String>()
		headers?.forEach { (k, v) ->
			if (!k.equals("Content-Encoding", ignoreCase = true) && !k.equals("Content-Length", ignoreCase = true)) {
				filtered[k] = v
			}
		}
		// If the full constructor throws on the status code or reason, the three-argument form is
		// used, which carries no status or headers.
		return try {
			WebResourceResponse(mime, charset, code, statusText, filtered, stream)
		} catch (_ex: Throwable) {
			WebResourceResponse(mime, charset, stream)
		}
	}

	// Cookies and the CA header only go to the original host, and never from https down to http
	private fun isSameCredentialTarget(originUrl: String, targetUrl: String): Boolean {
		// Ports are ignored. https to http on the same host is refused, while http to https is
		// allowed.
		if (originUrl == targetUrl) return true
		return try {
			val a = URL(originUrl)
			val b = URL(targetUrl)
			if (!a.host.equals(b.host, ignoreCase = true)) return false
			!(a.protocol.equals("https", ignoreCase = true) && !b.protocol.equals("https", ignoreCase = true))
		} catch (_ex: Throwable) {
			false
		}
	}

	// Follows up to six redirects by hand so cookies set along the way are kept
	private fun openWithCookie(
		url: String,
		cookieHeader: String?,
		reqHeaders: Map<String, String>?,
		caHeader: String? = null
	): HttpURLConnection {
		var current = url
		var hopCookie = cookieHeader
		// At most six connections are made, so a sixth consecutive 3xx ends in "too many
		// redirects".
		for (hop in 0..5) {
			val conn = URL(current).openConnection() as HttpURLConnection
			conn.instanceFollowRedirects = false
			conn.requestMethod = "GET"
			conn.connectTimeout = 15000
			conn.readTimeout = 60000
			conn.useCaches = true
			// Each hop is compared with the starting URL, not with the previous hop.
			val sendCredentials = isSameCredentialTarget(url, current)
			if (sendCredentials && !hopCookie.isNullOrEmpty()) {
				conn.setRequestProperty("Cookie", hopCookie)
			}
			if (sendCredentials && !caHeader.isNullOrBlank()) {
				conn.setRequestProperty("X-Aimcbd-Cdn-Ca", caHeader.trim())
			}
			reqHeaders?.forEach { (k, v) ->
				if (!shouldSkipForwardHeader(k)) {
					conn.setRequestProperty(k, v)
				}
			}
			conn.setRequestProperty("Accept-Encoding", "identity")
			// Uses the WebView's User-Agent in either case spelling, then the system http.agent
			// property, then a fixed default.
			val ua =
				(reqHeaders?.get("User-Agent") ?: reqHeaders?.get("user-agent"))
					?: System.getProperty("http.agent")
					?: "Mozilla/5.0"
			conn.setRequestProperty("User-Agent", ua)
			conn.connect()
			val code = conn.responseCode
			if (code !in 300..399) {
				// Returned still connected; the caller reads the body and disconnects.
				return conn
			}
			val loc = conn.getHeaderField("Location")?.trim().orEmpty()
			// The redirect's cookies are saved against that hop's URL before disconnecting.
			// hopCookie is then rebuilt from the store, so the next hop sends them.
			persistResponseCookies(current, conn)
			conn.disconnect()
			if (loc.isEmpty()) {
				throw RuntimeException("redirect without location")
			}
			val next = if (loc.startsWith("http://", true) || loc.startsWith("https://", true)) {
				loc
			} else {
				URL(URL(current), loc).toString()
			}
			// appendCaQuery changes only portal URLs that do not already carry the parameter.
			current = if (!caHeader.isNullOrBlank()) {
				appendCaQuery(next, caHeader)
			} else {
				next
			}
			hopCookie = collectCookieHeader(current)
		}
		throw RuntimeException("too many redirects")
	}

	/**
	 * Does nothing without a token. The script is injected once, guarded by its marker. The
	 * attribute rewrite below runs on every call, but skips values already carrying the parameter.
	 */
	private fun patchCarHtmlDocument(html: String): String {
		val ca = lastCdnCa.trim()
		if (ca.isEmpty()) return html
		var out = html
		if (!out.contains("__aimcbd_cdn_ca_injected")) {
			// Escapes backslashes and single quotes and drops line breaks, so the token stays one
			// valid JavaScript string literal.
			val jsCa = ca.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "")
			// The script sets a six-hour cookie (21600 s) and hands the token to the bridge. It
			// then routes XHR open, fetch, and image, script and link URLs through withCa, which
			// adds the token only to portal CarHtml URLs that are not exempt.
			val inject =
				"<script data-aimcbd=\"__aimcbd_cdn_ca_injected\">" +
				"(function(){try{" +
				"var ca='" + jsCa + "';" +
				"var b='" +
				CDN_CA_NAME +
				"='+encodeURIComponent(ca)+'; path=/; max-age=21600; secure';" +
				"try{document.cookie=b;}catch(e0){}" +
				"try{if(window.AimcbdNativeBridge&&AimcbdNativeBridge.storeCdnCa){AimcbdNativeBridge.storeCdnCa(ca);}}catch(e2){}" +
				"function withCa(u){if(!u||typeof u!=='string')return u;" +
				"if(u.indexOf('" +
				CDN_CA_NAME +
				"=')>=0)return u;" +
					"var low=u.toLowerCase();if(low.indexOf('//')===0)low='https:'+low;if(low.indexOf('://')>=0&&low.indexOf('://www.portal.example/')<0)return u;" +
				"if(/\\/(pdf|templates|newpdf|viewthumbnail)\\//i.test(low))return u;" +
				"if(/_(header|right|toolbar|flow)\\.html/i.test(low))return u;" +
				"if(/\\.(css|js|mjs|map|woff2?|ttf|otf|gif)(\\?|$)/i.test(low))return u;" +
				"if(/\\b(honda|assets|fonts?)\\b/i.test(low))return u;" +
				"if(low.indexOf('://')>=0&&low.indexOf('/carhtml/')<0)return u;" +
				"return u+(u.indexOf('?')>=0?'&':'?')+'" +
				CDN_CA_NAME +
				"='+encodeURIComponent(ca);}" +
				"try{var xo=XMLHttpRequest.prototype.open;" +
				"XMLHttpRequest.prototype.open=function(m,u){" +
				"var a=[].slice.call(arguments,2);" +
				"return xo.apply(this,[m,withCa(u)].concat(a));};}catch(e3){}" +
				"try{if(window.fetch){var of=window.fetch;window.fetch=function(i,n){" +
				"if(typeof i==='string')i=withCa(i);" +
				"else if(i&&i.url){try{i=new Request(withCa(i.url),i);}catch(_r){}}" +
				"return of.call(this,i,n);};}}catch(e4){}" +
				"try{var desc=Object.getOwnPropertyDescriptor(Image.prototype,'src')" +
				"||Object.getOwnPropertyDescriptor(HTMLImageElement.prototype,'src');" +
				"if(desc&&desc.set){Object.defineProperty(Image.prototype,'src',{configurable:true," +
				"enumerable:true,set:function(v){desc.set.call(this,withCa(v));},get:function(){return desc.get.call(this);}});}}catch(e5){}" +
				"try{var sp=HTMLScriptElement.prototype;var sd=Object.getOwnPropertyDescriptor(sp,'src');" +
				"if(sd&&sd.set){Object.defineProperty(sp,'src',{configurable:true,enumerable:true," +
				"get:function(){return sd.get.call(this);},set:function(v){sd.set.call(this,withCa(v));}});}}catch(e6){}" +
				"try{var lp=HTMLLinkElement.prototype;var ld=Object.getOwnPropertyDescriptor(lp,'href');" +
				"if(ld&&ld.set){Object.defineProperty(lp,'href',{configurable:true,enumerable:true," +
				"get:function(){return ld.get.call(this);},set:function(v){ld.set.call(this,withCa(v));}});}}catch(e7){}" +
				"}catch(_e){}})();</script>"
			val lower = html.lowercase(Locale.US)
			// Only a bare "<head>" tag matches. A head with attributes, or no head at all, puts
			// the script at the very start. The 6 is the length of "<head>".
			val headIdx = lower.indexOf("<head>")
			out =
				if (headIdx >= 0) {
					html.substring(0, headIdx + 6) + inject + html.substring(headIdx + 6)
				} else {
					inject + html
				}
		}
		out = appendCaToHtmlAssetUrls(out, ca)
		return out
	}

	@JvmStatic
	fun interceptRequestWithCookies(request: WebResourceRequest?): WebResourceResponse? {
		// Returning null lets the WebView load the request itself. That happens on newer API
		// levels, for non-GET or non-http(s) requests, and for URLs outside the two proxied page
		// kinds.
		if (!needsManualCookieBridge()) return null
		val req = request ?: return null
		if (req.method != "GET") return null
		val uri = req.url ?: return null
		val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
		if (scheme != "http" && scheme != "https") return null
		val url = uri.toString()
		if (!shouldProxyRequest(url)) return null
		val isCarviewEntry = isCarviewEntryUrl(url)
		val isCarHtml = isCarHtmlAuthUrl(url)
		val reqHeaders = req.requestHeaders
		// Two attempts are made. The second follows a 403 once a token has arrived, or follows a
		// thrown error.
		for (attempt in 1..2) {
			val cookieHeader = collectCookieHeader(url)
			val ca = lastCdnCa.trim().ifEmpty { extractCdnCaFromCookieHeader(cookieHeader).orEmpty() }
			val fetchUrl =
				if (needsCdnCaAuth(url) && ca.isNotEmpty()) {
					appendCaQuery(url, ca)
				} else {
					url
				}
			var conn: HttpURLConnection? = null
			try {
				conn = openWithCookie(
					fetchUrl,
					cookieHeader,
					reqHeaders,
					if (needsCdnCaAuth(url) && ca.isNotEmpty()) ca else null
				)
				val code = conn.responseCode
				// Cookies from the final response are saved against the requested URL, not against
				// fetchUrl or a redirect target.
				persistResponseCookies(url, conn)
				val mime = conn.contentType ?: "application/octet-stream"
				val mimeType = mime.split(";")[0].trim().ifEmpty { "application/octet-stream" }
				val charset = parseCharset(mime, "UTF-8")
				if (code >= 400 && code != 403 && !isCarHtml && !isCarviewEntry) {
					conn.disconnect()
					return null
				}
				// A first-attempt 403 on CarHtml with no token anywhere waits up to 8 × 40 ms =
				// 320 ms for lastCdnCa. It retries only if a token appeared.
				if (code == 403 && isCarHtml && attempt == 1) {
					if (lastCdnCa.trim().isEmpty() && (cookieHeader == null || !cookieHeader.contains(CDN_CA_NAME, ignoreCase = true))) {
						try {
							conn.errorStream?.close()
						} catch (_ex: Throwable) {
						}
						conn.disconnect()
						// give the page a moment to hand over the CA token, then retry
						for (wait in 0..7) {
							try {
								Thread.sleep(40L)
							} catch (_ex: Throwable) {
							}
							if (lastCdnCa.trim().isNotEmpty()) break
						}
						if (lastCdnCa.trim().isNotEmpty()) {
							continue
						}
					}
				}
				val stream = openResponseStream(conn, code)
				// Error responses and non-HTML bodies are streamed unchanged. A status code of 0
				// or less is reported as 200.
				if (code >= 400 || !mimeType.contains("html", ignoreCase = true)) {
					return buildResponse(mimeType, charset, code.takeIf { it > 0 } ?: 200, stream, null)
				}
				val rawHtml = stream.use { it.readBytes() }
				conn.disconnect()
				val bodyStr =
					try {
						String(rawHtml, Charset.forName(charset))
					} catch (_ex: Throwable) {
						String(rawHtml, Charsets.UTF_8)
					}
				// A carview page's own token is stored before the page is hooked, so later CarHtml
				// fetches can use it.
				val patched =
					if (isCarviewEntry) {
						val carViewCa = extractCdnCaFromCarviewHtml(bodyStr)
						if (carViewCa != null) {
							storeCdnCaToken(fetchUrl, carViewCa)
						}
						patchCarviewHtmlForLegacy(bodyStr, carViewCa ?: lastCdnCa)
					} else if (isCarHtml) {
						patchCarHtmlDocument(bodyStr)
					} else {
						bodyStr
					}
				// Re-encodes with the response charset. If that charset is unsupported, the
				// original bytes are sent unpatched.
				val out = try {
					patched.toByteArray(Charset.forName(charset))
				} catch (_ex: Throwable) {
					rawHtml
				}
				return buildResponse(mimeType, charset, 200, ByteArrayInputStream(out), null)
			} catch (_ex: Throwable) {
				try {
					conn?.disconnect()
				} catch (_ex2: Throwable) {
				}
			}
			if (!isCarHtml && !isCarviewEntry) {
				return null
			}
			// After the second failure an empty 502 is returned rather than null, so the WebView
			// does not load the page itself.
			if (attempt >= 2) {
				return buildResponse(
					"text/plain",
					"UTF-8",
					502,
					ByteArrayInputStream(ByteArray(0)),
					null
				)
			}
			try {
				Thread.sleep(50L)
			} catch (_ex: Throwable) {
			}
		}
		return null
	}

	/**
	 * Every Set-Cookie value is written to CookieManager for the URL and merged into the memory
	 * entry for its host. A ca cookie is normalized and also stored through storeCdnCaToken.
	 * Cookies are flushed only if some write succeeded.
	 */
	private fun persistResponseCookies(url: String, conn: HttpURLConnection) {
		val host = hostKey(url) ?: return
		val cm = CookieManager.getInstance()
		val headers = conn.headerFields ?: return
		var header = memoryCookies[host]
		var wrote = false
		headers.forEach { (key, values) ->
			if (key == null || !key.equals("Set-Cookie", ignoreCase = true)) return@forEach
			for (raw in values) {
				if (raw.isNullOrBlank()) continue
				val normalized = sanitizeSetCookieForLegacyWebView(raw)
				try {
					cm.setCookie(url, normalized)
					wrote = true
				} catch (_ex: Throwable) {
				}
				val pair = parseSetCookieHeader(normalized) ?: continue
				val cookieValue =
					if (pair.first.equals(CDN_CA_NAME, ignoreCase = true)) {
						normalizeCaToken(pair.second)
					} else {
						pair.second
					}
				header = mergeCookiePair(header, pair.first, cookieValue)
				if (pair.first.equals(CDN_CA_NAME, ignoreCase = true)) {
					storeCdnCaToken(url, cookieValue)
				}
			}
		}
		header?.takeIf { it.isNotBlank() }?.let { memoryCookies[host] = it }
		if (wrote) {
			flushCookies()
		}
	}
}
