/*
 * Holds the reactive data for the slider component and builds its UI both as a Kotlin element tree
 * and as native views. _setData writes a or c, queues jobs for the key and sets bit 1 or 4 in
 * _flag0. get_a and get_c return the value after recording the read with a VueReactivity, so
 * render effects re-run on change. Both renderers build a fixed slider structure, then add a text
 * node only while a is true. The element path fills that node from c and rewrites it when c
 * changes. _createTextLayout styles that text node.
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
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

internal class UniSliderComponentSharedData: UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): super(scope, options)
    override fun get_filename(): String = "uni_modules/uni-form/components/slider/slider.uvue"
    /**
     * Whether the label is shown: both renderers create the text node only while a is true.
     */
    var a: Boolean = false
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    /**
     * Label text written into that node by the element renderer; starts empty.
     */
    var c: String = ""
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    /**
     * Only "a" and "c" are handled, setting bits 1 and 4 of _flag0; any other key is ignored.
     * Example: _setData("a", true) sets a, queues "a" and turns _flag0 from 0 into 1. A value of
     * the wrong type, or null for either key, throws on the cast.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as Boolean
                this._queueJobs("a")
                _flag0 = _flag0 or 1
            }
            "c" -> {
                c = value as String
                this._queueJobs("c")
                _flag0 = _flag0 or 4
            }
        }
    }
    /**
     * Styles only the node with fid 0 and eid 0. 0xFF888888 exceeds Int range, so Kotlin types it
     * as a Long, and toInt() keeps its low 32 bits as the Int the color setter takes. The
     * font-size unit and white-space arguments are passed as raw codes.
     */
    override fun _createTextLayout(fid: Int, eid: Int, nodeId: Int) {
        if (fid == 0 && eid == 0) {
            val textLayout = _page.createTextLayout(nodeId)
            textLayout.setColor(0xFF888888.toInt())
            textLayout.setFontSize(14.0f, 2)
            textLayout.setWhiteSpace(1)
        }
    }
    /**
     * Builds outer, then slider, which holds a track and a step, each with one child view. The
     * element tree is then walked and, while a is true, the label is appended.
     */
    override fun _renderKotlinElement(): Any {
        val page: UniPage = _page
        val `$reactivity` = __elementVueReactivity
        val __renderTextElement: (p0: UniPage) -> UniElement = fun(page): UniElement {
            return page.createTextElement(false)
        }
        val __renderComponentKotlinElement: (p0: UniPage) -> UniElement = fun(page): UniElement {
            // Flattened only when _flatten is 1; every view below it is created unflattened.
            val outer = page.createViewElement(_flatten != 0 && _flatten == 1)
            outer.setCustomTagName("slider")
            val slider = page.createViewElement(false)
            val sliderTrack = page.createViewElement(false)
            sliderTrack.appendChild(page.createViewElement(false))
            slider.appendChild(sliderTrack)
            val sliderStep = page.createViewElement(false)
            sliderStep.appendChild(page.createViewElement(false))
            slider.appendChild(sliderStep)
            outer.appendChild(slider)
            return outer
        }
        val _createVirtualElement0 = elementFactory(page, __renderTextElement)
        val _createElement = elementFactory(page, __renderComponentKotlinElement, true)
        val rootElement = _createElement()
        // Two childElement calls descend from the root to slider and then to its first child, the
        // track. nextElement then moves to the track's sibling, the step. This walk must mirror
        // the order in which children were appended above.
        val sliderTrack = childElement(childElement(rootElement))
        childElement(sliderTrack)
        val sliderStep = nextElement(sliderTrack)
        childElement(sliderStep)
        // Insertion targets the root, so the label is appended to the outer view after slider
        // rather than inside it.
        setElementInsertionState(rootElement, null)
        createElementIf(page, {
            this.get_a(`$reactivity`)
        }, { ->
            val element = _createVirtualElement0()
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
     * Creates six native views in a fixed order (outer, slider, track, thumb, step, end item) and
     * reads them back by index 0 to 5. Reordering the array in __renderComponentNativeView would
     * shift every index below. Only index 0 is returned.
     */
    override fun _renderNativeView(): Any {
        val page = _page
        val `$reactivity` = __nativeViewVueReactivity
        val __renderTextNativeView: (p0: UniPage) -> Array<UniNativeBaseView> = fun(page): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(page.createNativeTextView(false))
        }
        val __renderComponentNativeView: (p0: UniPage) -> Array<UniNativeBaseView> = fun(page): Array<UniNativeBaseView> {
            val outer = page.createNativeView(_flatten != 0 && _flatten == 1)
            // Outer gets overflow(0) and slider gets position(0) and overflow(0), applied once
            // when the views are created.
            outer.overflow(0)
            val slider = page.createNativeView(false)
            slider.position(0)
            slider.overflow(0)
            val sliderTrack = page.createNativeView(false)
            val sliderThumb = page.createNativeView(false)
            val sliderStep = page.createNativeView(false)
            val endItem = page.createNativeView(false)
            return arrayOf<UniNativeBaseView>(outer, slider, sliderTrack, sliderThumb, sliderStep, endItem)
        }
        val _createVirtualElement0 = nativeViewFactory(page, __renderTextNativeView)
        val _createElement = nativeViewFactory(page, __renderComponentNativeView, true)
        val component = _createElement()
        val element = component[0]
        val slider = component[1]
        val sliderTrack = component[2]
        val sliderThumb = component[3]
        val sliderStep = component[4]
        val endItem = component[5]
        // The label view exists only while a is true. This path never sets its text from c.
        createNativeViewIf(page, {
            this.get_a(`$reactivity`)
        }, { ->
            return@createNativeViewIf _createVirtualElement0()[0]
        })
        return element
    }
}
