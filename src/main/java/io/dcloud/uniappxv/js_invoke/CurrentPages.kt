/*
 * Builds the current page stack by asking the JS layer of the active app for its pages. Each
 * returned JSAble is mapped to a native UniPage through findPageByJSAble.
 */
package io.dcloud.uniappxv.js_invoke

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray

/**
 * 获取当前页面栈
 */
fun getCurrentPages(): UTSArray<UniPage> {
    // Throws IllegalStateException when no app is active, rather than returning an empty array.
    val appId = HostEngine.getCurrentApp()?.id
        ?: error("getCurrentPages requires an active UniApp to resolve appId")
    val result = JSMethodInvoke.invoke(appId, "getCurrentPages")
    
    // 结果应为 JSAble 数组，否则返回空列表
    val pagesList = result as? Array<*> ?: return UTSArray<UniPage>()
    val utsArray = UTSArray<UniPage>()
    
    for (item in pagesList) {
        if (item is JSAble) {
            // Entries with no resolvable page id or no registered page are dropped, so the result
            // can be shorter than the JS list.
            val page = findPageByJSAble(appId, item)
            if (page != null) {
                utsArray.add(page)
            }
        }
    }
    
    return utsArray
}
