package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniappxv.js_invoke.Emitter
import io.dcloud.uniappxv.js_invoke.getCurrentPages
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

/**
 * A built-in dialog page of a uni.* module (modal, action sheet, loading, image preview) at [path], opened and closed
 * through openDialogPage/closeDialogPage. The page's script reads what to show from its URL's query on load: `options`
 * (the call's options as JSON) and `eventId`; it answers with `uni.$emit("<eventId>:<answer>", result)`. The module
 * hears the answers of that page until the page is destroyed.
 */
class SystemDialogPage(val path: String) {
    /**
     * Opens the page over the current page (its parent) with [options]; [answers] hear the page's answers by name (with the page
     * and the answer's fields), [closed] hears the page's end. [opened]/[failed] hear whether it opened.
     */
    fun open(
        options: UTSJSONObject,
        answers: kotlin.collections.Map<String, (page: UniPage, result: kotlin.collections.Map<String, Any?>) -> Unit>,
        closed: () -> Unit,
        opened: () -> Unit,
        failed: (errMsg: String) -> Unit,
    ): UniPage? {
        val eventId = "$path#${ids.incrementAndGet()}"
        val url = "/$path?eventId=${encode(eventId)}&options=${encode(JSON.stringify(options))}"
        val parent = getCurrentPages().lastOrNull()
        var page: UniPage? = null
        val listeners = answers.map { (name, answer) ->
            val event = "$eventId:$name"
            event to Emitter.on(event, { result: Any? -> page?.let { answer(it, fieldsOf(result)) } })
        }
        val stopListening = { listeners.forEach { (event, id) -> Emitter.off(event, id) } }
        page = openDialogPage(OpenDialogPageOptions(url, parentPage = parent, success = { opened() }, fail = { stopListening(); failed(it.errMsg) }))
        page?.addOnDestroyListener {
            stopListening()
            closed()
        }
        return page
    }

    /** Closes [page], or else the current page's top dialog page at [path]; [failed] hears that there is none. */
    fun close(page: UniPage?, closedPage: () -> Unit, failed: (errMsg: String) -> Unit) {
        val target = page ?: topPage()
        if (target == null) {
            failed("no page to close")
            return
        }
        closeDialogPage(CloseDialogPageOptions(dialogPage = target, success = { closedPage() }, fail = { failed(it.errMsg) }))
    }

    /** The current page's last-opened dialog page at [path]. */
    fun topPage(): UniPage? {
        val current = getCurrentPages().lastOrNull() ?: return null
        return current.dialogPages.lastOrNull { pathOf(it.getPageUrl()) == path }
    }

    companion object {
        private val ids = AtomicInteger()

        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        private fun pathOf(url: String): String = url.substringBefore('?').trimStart('/')

        /** The fields of an answer as the JS side hands it over (a JS object, a map), or none. */
        private fun fieldsOf(result: Any?): kotlin.collections.Map<String, Any?> = when (result) {
            is UTSJSONObject -> result.map
            is kotlin.collections.Map<*, *> -> result.entries.associate { it.key.toString() to it.value }
            else -> emptyMap()
        }
    }
}
