/*
 * Holds the reactive data for the loading page and builds its UI two ways: as a Kotlin element
 * tree and as native views. _setData writes fields a, b and c, queues jobs for the key and sets
 * that key's change bit in _flag0. The get_ methods read the fields while recording the read with
 * a VueReactivity, so the render closures re-run when a field changes. Both renderers create a
 * container with an inner view, insert component a through a fallback helper, and add a text node
 * only while b is true. Only the element renderer fills that text from c.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

internal class UniShowLoadingPageSharedData: UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions): super(scope, options)
    override fun get_filename(): String = "uni_modules/uni-showLoading/pages/showLoading/showLoading.uvue"
    /**
     * Component placed in the page's slot. It may be null and is handed as is to the element and
     * native-view fallback helpers.
     */
    var a: UniSharedDataComponent? = null
    /**
     * Returns a after recording a GET of key "a" on r, so the effect running at that moment
     * depends on it. get_b and get_c follow the same pattern.
     */
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    /**
     * Controls whether the text node exists: both renderers insert it only while b is true.
     */
    var b: Boolean = false
    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }
    /**
     * Text the element renderer writes into that node; starts empty.
     */
    var c: String = ""
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    /**
     * Assigns the field named by key, queues jobs for that key, then sets its change bit in
     * _flag0: 1 for a, 2 for b, 4 for c. Example: setting "c" to "Loading" turns _flag0 from 0
     * into 4, which lets the text effect write the new string. Unknown keys are ignored. A
     * non-Boolean for "b", or a non-String or null for "c", makes the cast throw before anything
     * changes.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as UniSharedDataComponent?
                this._queueJobs("a")
                _flag0 = _flag0 or 1
            }
            "b" -> {
                b = value as Boolean
                this._queueJobs("b")
                _flag0 = _flag0 or 2
            }
            "c" -> {
                c = value as String
                this._queueJobs("c")
                _flag0 = _flag0 or 4
            }
        }
    }
    /**
     * Only the node with fid 0 and eid 0 gets a layout here, limited to one line; other ids get
     * none.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        if (fid == 0 && eid == 0) {
            _page.createTextLayout(nodeId).setMaxLines(1)
        }
    }
    /**
     * Builds a root view holding one inner view. Component a goes into the inner view, and while b
     * is true a text element is inserted after it. The root is returned.
     */
    override fun _renderKotlinElement(): Any {
        val page: UniPage = _page
        val `$reactivity` = __elementVueReactivity
        val __renderTextElement: (p0: UniPage) -> UniElement = fun(page): UniElement {
            return page.createTextElement(false)
        }
        val __renderComponentKotlinElement: (p0: UniPage) -> UniElement = fun(page): UniElement {
            // The root is flattened only when _flatten is 1; the inner child is always created
            // unflattened.
            val element = page.createViewElement(_flatten != 0 && _flatten == 1)
            element.appendChild(page.createViewElement(false))
            return element
        }
        val _createVirtualElement0 = elementFactory(page, __renderTextElement)
        val _createElement = elementFactory(page, __renderComponentKotlinElement, true)
        val rootElement = _createElement()
        // The inner view. Insertion state targets it so the following inserts land inside it
        // rather than in the root.
        val element = childElement(rootElement)
        setElementInsertionState(element, null)
        createElementComponentWithFallback(page, this.get_a(`$reactivity`))
        // Set again before the conditional so its text element also goes into the inner view,
        // after the component.
        setElementInsertionState(element, null)
        createElementIf(page, {
            this.get_b(`$reactivity`)
        }, { ->
            val element = _createVirtualElement0()
            // The text element's child node, which setElementText writes to.
            val text = childElement(element)
            renderElementEffect({ textParam: Boolean ->
                // Set the text on the first run or when "c" changed; otherwise only track the dependency
                if (!textParam && (_flag0 and 4) == 0) {
                    this.get_c(`$reactivity`)
                } else {
                    setElementText(text, this.get_c(`$reactivity`))
                }
            })

            return@createElementIf element
        })
        return rootElement
    }
    /**
     * Builds the same layout as native views: container and inner view, returned in that order in
     * one array, plus a text view added only while b is true. No text from c is set on this path.
     */
    override fun _renderNativeView(): Any {
        val page = _page
        val `$reactivity` = __nativeViewVueReactivity
        val __renderTextNativeView: (p0: UniPage) -> Array<UniNativeBaseView> = fun(page): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(page.createNativeTextView(false))
        }
        val __renderComponentNativeView: (p0: UniPage) -> Array<UniNativeBaseView> = fun(page): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(page.createNativeView(_flatten != 0 && _flatten == 1), page.createNativeView(false))
        }
        val _createVirtualElement0 = nativeViewFactory(page, __renderTextNativeView)
        val _createElement = nativeViewFactory(page, __renderComponentNativeView, true)
        val component = _createElement()
        // Index 0 is the container returned to the caller, and index 1 is the inner view, matching
        // the array order built in __renderComponentNativeView.
        val element = component[0]
        val innerView = component[1]
        createNativeViewComponentWithFallback(page, this.get_a(`$reactivity`))
        createNativeViewIf(page, {
            this.get_b(`$reactivity`)
        }, { ->
            return@createNativeViewIf _createVirtualElement0()[0]
        })
        return element
    }
}
