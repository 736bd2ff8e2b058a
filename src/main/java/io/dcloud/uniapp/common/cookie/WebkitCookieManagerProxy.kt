/*
 * Adapts java.net.CookieManager to the WebView cookie store, so an HTTP stack using the standard
 * cookie handler shares cookies with WebViews. Reads and writes go straight to the manager from
 * WebkitCookieManagerHolder, fetched on every access, and no local CookieStore is built.
 */
package io.dcloud.uniapp.common.cookie

import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI
import java.util.Arrays
import java.util.HashMap

class WebkitCookieManagerProxy(store: CookieStore? = null, cookiePolicy: CookiePolicy? = null) :
    java.net.CookieManager(null, cookiePolicy) {
    private val webkitCookieManager: android.webkit.CookieManager
        get() = WebkitCookieManagerHolder.getInstance()

    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        if (uri == null || requestHeaders == null) {
            throw IllegalArgumentException("Argument is null")
        }

        val url = uri.toString()
        val headers = HashMap<String, List<String>>()

        // Returns one Cookie header holding the whole string WebView keeps for this URL; with no
        // cookies the map is empty.
        val cookie = webkitCookieManager.getCookie(url)
        if (cookie != null) {
            headers["Cookie"] = Arrays.asList(cookie)
        }

        return headers
    }

    override fun getCookieStore(): CookieStore {
        throw UnsupportedOperationException()
    }

    override fun put(uri: URI?, responseHeaders: MutableMap<String, MutableList<String>>?) {
        if (uri == null || responseHeaders == null) {
            return
        }

        val url = uri.toString()

        // Only Set-Cookie and Set-Cookie2 headers, in any letter case, are passed on; each value
        // is stored as one cookie string.
        for (headerKey in responseHeaders.keys) {
            if (!headerKey.equals("Set-Cookie2", ignoreCase = true) &&
                !headerKey.equals("Set-Cookie", ignoreCase = true)
            ) {
                continue
            }

            responseHeaders[headerKey]?.forEach { headerValue ->
                webkitCookieManager.setCookie(url, headerValue)
            }
        }

        // Flush persists the new cookies once, after all headers are written.
        webkitCookieManager.flush()
    }

    fun removeAllCookie(): Boolean {
        webkitCookieManager.removeAllCookie()
        webkitCookieManager.flush()
        return true
    }

    fun removeSessionCookie(): Boolean {
        webkitCookieManager.removeSessionCookie()
        webkitCookieManager.flush()
        return true
    }

}
