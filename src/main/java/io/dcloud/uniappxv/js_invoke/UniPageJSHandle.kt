/*
 * Returns a page's JS object handle. For UniPageImpl2, the handle is resolved lazily through
 * findUniPageById and cached on the page.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniPage

internal fun ensureUniPageJSHandle(page: UniPage): Long {
    // Other page types give their own handle if they are a JSAble, and 0 otherwise.
    if (page !is UniPageImpl2) {
        return if (page is JSAble) page.nativeHandle else 0L
    }
    val existingHandle = page.nativeHandle
    if (existingHandle != 0L) return existingHandle

    val appId = page.app.id
    val resolvedHandle = when (
        val resolvedPage = JSMethodInvoke.invoke(
            appId,
            "findUniPageById",
            page.pageId
        )
    ) {
        is ProxyJSAble -> resolvedPage.takeNativeHandle()
        else -> JSMethodInvoke.extractJSObjectNativeHandle(resolvedPage) ?: 0L
    }
    // A resolved 0 leaves the page unchanged.
    if (resolvedHandle != 0L) {
        val currentHandle = page.nativeHandle
        if (currentHandle != resolvedHandle) {
            // If another handle was stored in the meantime, it is released before the resolved one
            // replaces it.
            if (currentHandle != 0L) {
                page.nativeHandle = 0L
                JSMethodInvoke.releaseJSObjectHandle(currentHandle)
            }
            page.nativeHandle = resolvedHandle
        }
    }

    return page.nativeHandle
}
