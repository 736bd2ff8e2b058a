/*
 * Holds the shared data for a page with three reactive fields: one component and two strings.
 * Render code reads them through getters that register the read with a VueReactivity. _setData
 * writes a field, queues jobs for its key and marks that field dirty in _flag0.
 * _renderKotlinElement builds a fixed element tree, mounts the component held in a, then registers
 * an effect that writes e and g into two text elements. _renderNativeView builds the same shape as
 * a flat array of native views and mounts the same component.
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
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

class UniVerifyWebPagePageSharedData: UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions) : super(scope, options) {
    }

    /**
     * Returns a fixed path to the page template this shared data belongs to.
     */
    override fun get_filename(): String = "uni_modules/uni-verify/pages/verifyWebPage/verifyWebPage.uvue"
    var a: UniSharedDataComponent? = null
    /**
     * Set only through _setData, whose cast throws for a null or non-String value; the same holds
     * for g.
     */
    var e: String = ""
    var g: String = ""

    // Reactive reads: register the access with the given reactivity before returning the value.
    fun get_a(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    fun get_e(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }

    fun get_g(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }
    
    override fun _setData(key: String, value: Any?) {
        // Each key sets its own dirty bit in _flag0 so the render effect refreshes only what changed.
        when (key) {
            "a" -> {
                // Keys other than a, e and g match no branch and are ignored.
                a = value as UniSharedDataComponent?
                _queueJobs("a")
                // The bits are 0x01 for a, 0x10 for e and 0x40 for g; the render effect below
                // checks only the e and g bits.
                _flag0 = _flag0 or 0x00000001
            }
            "e" -> {
                e = value as String
                _queueJobs("e")
                _flag0 = _flag0 or 0x00000010
            }
            "g" -> {
                g = value as String
                _queueJobs("g")
                _flag0 = _flag0 or 0x00000040
            }
        }
    }
    
    override fun _renderKotlinElement(): Any {
        val page = _page
        val reactivity = __elementVueReactivity
        // The lambda builds root, container, row and two boxes that each hold one text element.
        // Only root can be flattened, and only when _flatten is exactly 1.
        val _data = elementFactory(
            page,
            { elementPage: UniPage ->
                val root = elementPage.createViewElement(_flatten != 0 && _flatten == 1)
                val container = elementPage.createViewElement(false)
                val row = elementPage.createViewElement(false)
                val eBox = elementPage.createViewElement(false)
                eBox.appendChild(elementPage.createTextElement(false))
                row.appendChild(eBox)
                val gBox = elementPage.createViewElement(false)
                gBox.appendChild(elementPage.createTextElement(false))
                row.appendChild(gBox)
                container.appendChild(row)
                root.appendChild(container)
                root
            },
            true,
        )() as UniElement
        val _root = childElement(_data)
        // These lookups step by first child and next sibling, so they depend on the order of the
        // appendChild calls above. Reordering or inserting children there makes them reach the
        // wrong nodes.
        val eBox = childElement(childElement(_root))
        val eNode = childElement(eBox)
        val gNode = childElement(nextElement(eBox))
        setElementInsertionState(_root, null)
        // Runs after setElementInsertionState for _root, and reads a through the tracked getter so
        // this render depends on it.
        createElementComponentWithFallback(page, get_a(reactivity))
        val eText = childElement(eNode)
        val gText = childElement(gNode)
        // Example: after _setData("e", "x") sets bit 0x10, a run that is not forced writes "x"
        // into eText but only reads g, so gText keeps its text.
        renderElementEffect(
            { force: Boolean ->
                // Without a forced render, an unchanged field is only read to keep it tracked.
                if (!force && (_flag0 and 0x00000010) == 0) {
                    get_e(reactivity)
                } else {
                    setElementText(eText, get_e(reactivity))
                }
                if (!force && (_flag0 and 0x00000040) == 0) {
                    get_g(reactivity)
                } else {
                    setElementText(gText, get_g(reactivity))
                }
            }
        )
        return _data
    }
    
    override fun _renderNativeView(): Any {
        val page = _page
        val reactivity = __nativeViewVueReactivity
        // Creates seven views in a fixed order that mirrors the element tree; only the first can
        // be flattened, and only when _flatten is 1.
        val _data = nativeViewFactory(
            page,
            { viewPage: UniPage ->
                arrayOf<UniNativeBaseView>(
                    viewPage.createNativeView(_flatten != 0 && _flatten == 1), viewPage.createNativeView(false), viewPage.createNativeView(
                        false
                    ), viewPage.createNativeView(false), viewPage.createNativeTextView(false), viewPage.createNativeView(
                        false
                    ), viewPage.createNativeTextView(false)
                )
            },
            true,
        )() as Array<UniNativeBaseView>;
        // Indices follow the creation order: 0 root, 1 container, 2 row, 3 and 5 the boxes, 4 and
        // 6 the text views.
        val rootView = _data[0];
        val containerView = _data[1];
        val rowView = _data[2];
        val eView = _data[3];
        val eTextView = _data[4];
        val gView = _data[5];
        val gTextView = _data[6];
        createNativeViewComponentWithFallback(page, get_a(reactivity))
        // Returns only the root view, not the whole array.
        return rootView
    }
    
}
