/*
 * Bridges native openDialogPage and closeDialogPage calls to a UniApp's JS layer and maps the
 * returned JS objects back to native UniPage instances. Each call copies the UTSObject options
 * into an ordered map and lets bindCallbacks swap the callback entries for JS closures that share
 * a DialogCallbackState. It then checks the page option against the target app, invokes the JS
 * method and releases the closures in a finally block. findPageByJSAble reads a page id from a JS
 * result, looks the page up in the app's page manager and moves the result's native handle onto
 * it.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSObject
import io.dcloud.uts.resolveUTSKeyIterator

/**
 * Removes the three callback entries from map and puts wrapping closures back under the same keys.
 * A native callback replaces the map's entry, and that entry's value is then dropped.
 */
private fun bindCallbacks(
    map: LinkedHashMap<String, Any?>,
    apiName: String,
    successCallback: (() -> Unit)?,
    failCallback: ((io.dcloud.uts.Map<String, Any?>) -> Unit)?
): DialogCallbackBindings {
    val callbackState = DialogCallbackState()
    val successFromMap = map.remove("success")
    val failFromMap = map.remove("fail")
    val complete = map.remove("complete")
    // 原生回调优先于选项中传入的回调
    val success = successCallback ?: successFromMap
    val fail = failCallback ?: failFromMap

    // The flag is set before the callback runs, so it stays set even if the callback throws.
    val successClosure = success?.let { callback ->
        JSMethodInvoke.Closure { successArgs ->
            callbackState.successCalled = true
            if (successCallback != null) {
                successCallback.invoke()
            } else {
                invokeCallback(callback, *successArgs)
            }
            null
        }
    }
    if (successClosure != null) {
        map["success"] = successClosure
    }

    val failClosure = fail?.let { callback ->
        JSMethodInvoke.Closure { failArgs ->
            callbackState.failCalled = true
            // Only the first argument is used. A Map is copied with its String keys only; an empty
            // copy or a non-Map argument falls back to an errMsg such as "openDialogPage: fail".
            val payload = failArgs.getOrNull(0)
            val converted = if (payload is Map<*, *>) {
                io.dcloud.uts.Map<String, Any?>().apply {
                    for ((key, value) in payload) {
                        if (key is String) {
                            put(key, value)
                        }
                    }
                }.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val result = converted
                ?: createErrorResult(apiName, "fail")
            if (failCallback != null) {
                failCallback.invoke(result)
            } else {
                invokeCallback(callback, result)
            }
            null
        }
    }
    if (failClosure != null) {
        map["fail"] = failClosure
    }

    // complete does not touch the call state, so it never counts as a terminal callback.
    val completeClosure = complete?.let { callback ->
        JSMethodInvoke.Closure { completeArgs ->
            invokeCallback(callback, *completeArgs)
            null
        }
    }
    if (completeClosure != null) {
        map["complete"] = completeClosure
    }

    return DialogCallbackBindings(
        success = successClosure,
        fail = failClosure,
        complete = completeClosure,
        state = callbackState
    )
}

/**
 * Null, and values that are neither closures nor Kotlin functions, are ignored silently.
 */
private fun invokeCallback(callback: Any?, vararg args: Any?) {
    when (callback) {
        null -> {}
        is JSMethodInvoke.Closure -> callback.invoke(*args)
        is Function<*> -> JSMethodInvoke.invokeKotlinFunction(callback, args.asSequence().toList().toTypedArray())
        else -> {}
    }
}

/**
 * Accepts a ProxyJSAble or a Map and returns null when neither _nativePageId nor pageId yields an
 * integer. A Number is truncated, so 3.0 gives 3. A String is parsed, so "7" gives 7 while "abc"
 * gives null.
 */
fun findPageByJSAble(appId: Int, result: Any?): UniPage? {
    val pageId = when (result) {
        is ProxyJSAble -> result.getProperty("_nativePageId") ?: result.getProperty("pageId")
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val m = result as Map<String, Any?>
            (m["_nativePageId"] ?: m["pageId"])
        }
        else -> null
    }?.let { value ->
        when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    } ?: return null

    val app = HostEngine.findAppById(appId)
    val uniPageImpl = app?.pageManager?.pagesById?.get(pageId) as UniPageImpl2?
    if (uniPageImpl != null) {
        val newHandle = when (result) {
            is ProxyJSAble -> result.takeNativeHandle()
            else -> JSMethodInvoke.extractJSObjectNativeHandle(result) ?: 0L
        }
        // A zero handle means none was found, so the page keeps its current handle and is still
        // returned.
        if (newHandle != 0L) {
            val oldHandle = uniPageImpl.nativeHandle
            // When the handle changes, the old one is released. The field is cleared first, so a
            // release that throws leaves 0 rather than a released handle; an equal handle is left
            // untouched.
            if (oldHandle != newHandle) {
                if (oldHandle != 0L) {
                    uniPageImpl.nativeHandle = 0L
                    JSMethodInvoke.releaseJSObjectHandle(oldHandle)
                }
                uniPageImpl.nativeHandle = newHandle
            }
        }
    }
    return uniPageImpl
}

/**
 * openDialogPage 原生实现
 * 
 * 调用 JS 层的 openDialogPage 并返回创建的弹窗页面
 */
fun nativeOpenDialogPage(
    dialogPageOptions: UTSObject,
    success: (() -> Unit)? = null,
    fail: ((io.dcloud.uts.Map<String, Any?>) -> Unit)? = null
): UniPage? {
    val parentPage = dialogPageOptions.get("parentPage") as? UniPage
    val appId = parentPage?.appId
        ?: HostEngine.getCurrentApp()?.id
    // Without an app no JS call is made: fail receives "openDialogPage: fail, app not found" and
    // null is returned.
    if (appId == null) {
        val errResult = createErrorResult("openDialogPage", "fail, app not found")
        if (fail != null) {
            fail(errResult)
        }
        return null
    }
    
    var dialogPage: UniPage? = null
    var callbackError: Throwable? = null

    val map = LinkedHashMap<String, Any?>()
    resolveUTSKeyIterator(dialogPageOptions).forEach { key ->
        map[key] = dialogPageOptions[key]
    }
    val callbackBindings = bindCallbacks(map, "openDialogPage", success, fail)
    try {
        // Throws when parentPage belongs to another app; the catch below turns that into a fail
        // result.
        val normalizedParentPage = ensurePageBelongsToApp(appId, parentPage)
        if (normalizedParentPage != null) {
            map["parentPage"] = normalizedParentPage
        }
        val result = JSMethodInvoke.invoke(appId, "openDialogPage", map)
        dialogPage = findPageByJSAble(appId, result)
        // Reports a missing page only when JS has not already called success or fail through the
        // bound closures, so that outcome is not reported twice.
        if (dialogPage == null && !callbackBindings.state.hasTerminalCallback() && fail != null) {
            fail(createErrorResult("openDialogPage", "fail, dialog page not found"))
        }
    } catch (e: Throwable) {
        callbackError = e
        if (!callbackBindings.state.hasTerminalCallback() && fail != null) {
            val errResult = createErrorResult("openDialogPage", "fail, ${e.message ?: e.javaClass.simpleName}")
            fail(errResult)
        }
    } finally {
        // Runs on every exit and releases only the closures that were actually created.
        releaseCallbacks(appId, callbackBindings)
    }
    // Any exception yields null, even if a page had already been resolved.
    if (callbackError != null) {
        return null
    }
    return dialogPage
}

/**
 * closeDialogPage 原生实现
 * 
 * 调用 JS 层的 closeDialogPage
 */
fun nativeCloseDialogPage(
    closeOptions: UTSObject?,
    success: (() -> Unit)? = null,
    fail: ((io.dcloud.uts.Map<String, Any?>) -> Unit)? = null
): Any? {
    // Options may be null. The target app is then the current one, and the map holds only closures
    // for any native callbacks.
    val dialogPage = closeOptions?.get("dialogPage") as? UniPage
    val appId = dialogPage?.appId ?: HostEngine.getCurrentApp()?.id
    if (appId == null) {
        val errResult = createErrorResult("closeDialogPage", "fail, app not found")
        if (fail != null) {
            fail(errResult)
        }
        return null
    }
    
    val map = LinkedHashMap<String, Any?>()
    if (closeOptions != null) {
        resolveUTSKeyIterator(closeOptions).forEach { key ->
            map[key] = closeOptions[key]
        }
    }
    val callbackBindings = bindCallbacks(map, "closeDialogPage", success, fail)
    try {
        val normalizedDialogPage = ensurePageBelongsToApp(appId, dialogPage)
        if (normalizedDialogPage != null) {
            map["dialogPage"] = normalizedDialogPage
        }
        // The JS return value is not used; this function always returns null.
        JSMethodInvoke.invoke(appId, "closeDialogPage", map)
    } catch (e: Throwable) {
        // Any exception, including an app mismatch from ensurePageBelongsToApp, is reported
        // through the native fail callback when one is given.
        if (fail != null) {
            val errResult = createErrorResult("closeDialogPage", "fail, ${e.message ?: e.javaClass.simpleName}")
            fail(errResult)
        }
    } finally {
        releaseCallbacks(appId, callbackBindings)
    }
    return null
}

/**
 * Null passes through. Otherwise a page from another app throws IllegalStateException, and
 * ensureUniPageJSHandle runs on the page before it is returned for the JS options.
 */
private fun ensurePageBelongsToApp(appId: Int, page: UniPage?): UniPage? {
    if (page == null) {
        return null
    }
    check(page.appId == appId) {
        "UniPage appId=${page.appId} does not match target appId=$appId"
    }
    ensureUniPageJSHandle(page)
    return page
}

/**
 * Builds a single-key map. For example, apiName closeDialogPage with reason "fail, app not found"
 * gives errMsg "closeDialogPage: fail, app not found".
 */
private fun createErrorResult(apiName: String, reason: String): io.dcloud.uts.Map<String, Any?> {
    return io.dcloud.uts.Map<String, Any?>().apply {
        put("errMsg", "$apiName: $reason")
    }
}

private fun releaseCallbacks(appId: Int, callbackBindings: DialogCallbackBindings) {
    callbackBindings.success?.let { JSMethodInvoke.release(appId, it) }
    callbackBindings.fail?.let { JSMethodInvoke.release(appId, it) }
    callbackBindings.complete?.let { JSMethodInvoke.release(appId, it) }
}
