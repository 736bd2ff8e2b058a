package uts.sdk.modules.DCloudUniDialogPage

import android.net.Uri
import io.dcloud.uniappxv.Engine
import io.dcloud.uniappxv.js_invoke.Emitter
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.shareddata.ExtApiSharedDataNativeFactory
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentFlatten
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentRenderer
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentStyleIsolation
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataRegistry
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject

/** The engine's part for a module's built-in dialog page: its script's load (URL query) and answers, its render. */
object SystemPageEngine {
    val options = UniSharedDataComponentOptions(0, UniSharedDataComponentRenderer.Page, UniSharedDataComponentStyleIsolation.App, UniSharedDataComponentFlatten.None)

    /** What the page's script reads on load: the options it shows. */
    fun optionsOf(page: UniPage): UTSJSONObject = JSON.parseObject(Uri.parse(page.getPageUrl()).getQueryParameter("options")!!)!!

    /** The page's script answering [name]: `uni.$emit("<eventId>:<name>", result)` on the app's event bus. */
    fun answer(page: UniPage, name: String, result: UTSJSONObject? = null) {
        // Without an eventId query the key starts with "null", since a null String? concatenates
        // as "null". The idle lets the listeners run before this returns.
        Emitter.emit(Uri.parse(page.getPageUrl()).getQueryParameter("eventId") + ":" + name, result)
        Engine.idle()
    }

    /** The page's shared data of [className], created, filled with [fields] and rendered as the engine does. */
    fun render(page: UniPage, className: String, vararg fields: Pair<String, Any?>): UniSharedDataPage {
        // The object is cast to UniSharedDataPage; a class name that makes another type throws
        // here.
        val data = ExtApiSharedDataNativeFactory.createFromNative(className, page.pageId.toLong(), options) as UniSharedDataPage
        data.nativePtr = 1L
        val id = UniSharedDataRegistry.register(data)
        // Fields go in after register, which supplies the id, and before setReady and renderAsync,
        // so the render sees them all.
        for ((key, value) in fields) UniSharedDataRegistry.setData(id, key, value)
        UniSharedDataRegistry.setReady(id)
        UniSharedDataRegistry.renderAsync(id, 1L)
        Engine.idle()
        return data
    }

    /**
     * Pre-order and depth first: each element comes before its children, which keeps the texts in
     * document order.
     */
    private fun elements(element: UniElement): List<UniElement> = listOf(element) + element.children.flatMap { elements(it) }

    /** The texts the page shows, in order. */
    fun texts(page: UniPage): List<String> = elements(page.getBodyElement() as UniElement)
        .filterIsInstance<UniTextElementImpl>().map { it.getAnyAttribute("value").toString() }.filter { it.isNotEmpty() }
}
