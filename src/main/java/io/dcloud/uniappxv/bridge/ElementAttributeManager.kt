/*
 * Moves element attribute writes, removals and reads between the bridge and page elements. Writes
 * and removals send "value" and "max-lines" straight to TextTransferManager. Other keys find the
 * page through HostEngine and add a Task to the page's appendTaskQueue, and that task looks up the
 * element when it runs. Reads call ThreadManager.checkUIThread first and query the element at
 * once. Writes use dash-separated keys, reads turn camel-case keys into dash form before the
 * lookup, and listed attributes come back with camel-case keys.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Task
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper

object ElementAttributeManager {
    /**
     * Logs the tag, ids and key, then returns null, when the app is unknown, has no page with that
     * id, or the page is not a UniPageImpl2. Every caller stops when it gets null.
     */
    private fun findPage(appId: Int, pageId: Int, tag: String, elementId: Int, key: String): UniPageImpl2? {
        val app = HostEngine.findAppById(appId)
        val page = app?.pageManager?.pagesById?.get(pageId) as? UniPageImpl2
        if (page == null) {
            UniLog.e("ElementAttrTM", "$tag: page not found, app=$appId page=$pageId element=$elementId key=$key")
        }
        return page
    }

    // Converts a dash-separated key such as "hover-class" to camel case ("hoverClass").
    internal fun toPublicAttributeKey(key: String): String {
        val length = key.length
        if (length == 0 || key.indexOf('-') < 0) {
            return key
        }
        val sb = StringBuilder(length)
        var uppercase = false
        var i = 0
        // Each dash is dropped and makes the next character uppercase, so "hover-start-time"
        // becomes "hoverStartTime". A trailing dash disappears, and doubled dashes act as one.
        while (i < length) {
            val ch = key[i]
            if (ch == '-') {
                uppercase = true
            } else {
                sb.append(if (uppercase) ch.uppercaseChar() else ch)
                uppercase = false
            }
            i++
        }
        return sb.toString()
    }

    // Converts a camel case key to its dash-separated lowercase form.
    internal fun normalizeReadKey(key: String): String {
        // showScrollBar is handled here because the general rule below would give
        // "show-scroll-bar".
        if (key == "showScrollBar") {
            return "show-scrollbar"
        }

        val sb = StringBuilder(key.length + 4)
        // afterFirst keeps a leading capital from getting a dash, so "MaxLines" gives "max-lines".
        // Each capital after the first character gets its own dash, so "URL" gives "u-r-l".
        var afterFirst = false
        for (ch in key) {
            if (ch.isUpperCase()) {
                if (afterFirst) {
                    sb.append('-')
                }
                sb.append(ch.lowercaseChar())
            } else {
                sb.append(ch)
            }
            afterFirst = true
        }
        return sb.toString()
    }

    private fun applyElementAttribute(appId: Int, pageId: Int, elementId: Int, key: String, value: Any?) {
        // value and max-lines skip the page lookup and the task queue. They are converted to a
        // String and an Int and sent to TextTransferManager.
        if (key == "value") {
            TextTransferManager.updateTextValue(
                appId,
                pageId,
                elementId,
                ValueHelper.value2String(value)
            )
            return
        }
        if (key == "max-lines") {
            TextTransferManager.updateTextMaxLines(
                appId,
                pageId,
                elementId,
                ValueHelper.getInt(value)
            )
            return
        }

        val page = findPage(appId, pageId, "updateElementAttribute", elementId, key) ?: return
        // The element is updated later on the page's task queue.
        val task = Task {
            // The element is looked up when the task runs, not when it is queued. An element
            // removed in between is logged and skipped.
            val element = page.elementManager.value.findElement(elementId)
            if (element == null) {
                UniLog.e(
                    "ElementAttrTM",
                    "updateElementAttribute: element not found, app=${page.app.id} page=${page.pageId} element=$elementId key=$key"
                )
                return@Task
            }

            // id sets the element's id, and hover-class is accepted and ignored. The three hover
            // timing keys are stored on the element itself. Every other key goes to the native
            // view and does nothing when the element has no native view.
            when (key) {
                "id" -> element.id = ValueHelper.value2String(value)
                "hover-class" -> {}
                "hover-start-time", "hover-stay-time", "hover-stop-propagation" -> element.setAnyAttribute(key, value)
                else -> element.nativeView?.setAnyAttribute(key, value)
            }
        }
        val executor = page.appendTaskQueue.value
        // The task is added before schedule() is called, so schedule() can pick it up.
        executor.tasks.add(task)
        executor.schedule()
    }

    @JvmStatic
    fun collectAttribute(list: ArrayList<Any?>, key: String, value: Any?) {
        // The camel-case key goes in first and its value second, which keeps the list in key,
        // value pairs.
        list.add(toPublicAttributeKey(key))
        list.add(value)
    }

    fun getAttributeOnUI(appId: Int, pageId: Int, elementId: Int, key: String): Any? {
        ThreadManager.checkUIThread("ElementAttributeManager.resolveAttributeValueOnUI")
        val page = findPage(
            appId,
            pageId,
            "resolveAttributeValue",
            elementId,
            key
        ) ?: return null
        // Returns null when the element is missing. Otherwise returns whatever the element holds
        // under the dash-form key, so maxLines is read as max-lines.
        return (page.elementManager.value.findElement(elementId) ?: return null).getAnyAttribute(
            normalizeReadKey(key)
        )
    }

    // Returns the attributes as a flat array of alternating keys and values.
    fun getAttributesOnUI(appId: Int, pageId: Int, elementId: Int): Array<Any?> {
        ThreadManager.checkUIThread("ElementAttributeManager.getAttributesOnUI")
        val page = findPage(
            appId,
            pageId,
            "getAttributes",
            elementId,
            "*"
        ) ?: return emptyArray()
        // An element that is not a UniElementImpl gives an empty array, the same result as a
        // missing page or element.
        val element = page.elementManager.value.findElement(elementId) as? UniElementImpl ?: return emptyArray()
        val list = ArrayList<Any?>()
        element.queryAttributeAll { key, value ->
            collectAttribute(list, key, value)
        }
        return list.toTypedArray()
    }

    /**
     * Each typed update passes its value as Any? to applyElementAttribute. The type matters only
     * where ValueHelper converts the value.
     */
    fun updateElementStringAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: String) {
        applyElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementIntAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Int) {
        applyElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementFloatAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Float) {
        applyElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementBooleanAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Boolean) {
        applyElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementLongAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Long) {
        applyElementAttribute(appid, pageId, eleId, key, value)
    }

    fun removeElementStringAttribute(appid: Int, pageId: Int, eleId: Int, key: String) {
        // Removing "value" clears the text, while removing "max-lines" sets it to 0.
        if (key == "value") {
            TextTransferManager.removeTextValue(appid, pageId, eleId)
            return
        }
        if (key == "max-lines") {
            TextTransferManager.updateTextMaxLines(appid, pageId, eleId, 0)
            return
        }

        val page = findPage(appid, pageId, "removeElementStringAttribute", eleId, key) ?: return
        val task = Task {
            val element = page.elementManager.value.findElement(eleId)
            if (element == null) {
                UniLog.e(
                    "ElementAttrTM",
                    "removeElementStringAttribute: element not found, app=${page.app.id} page=${page.pageId} element=$eleId key=$key"
                )
                return@Task
            }

            // Removal mirrors update: id becomes an empty string, the hover timing keys are
            // removed from the element, and other keys are set to null on the native view.
            when (key) {
                "id" -> element.id = ""
                "hover-class" -> {}
                "hover-start-time", "hover-stay-time", "hover-stop-propagation" -> element.removeAttribute(key)
                else -> element.nativeView?.setAnyAttribute(key, null)
            }
        }
        val executor = page.appendTaskQueue.value
        executor.tasks.add(task)
        executor.schedule()
    }
}
