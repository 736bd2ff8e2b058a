/*
 * Holds the four values a radio renders from (a, d, e, h) and builds either an element tree or a
 * native view tree from them. Each getter records a reactive read before returning, so render code
 * that calls it re-runs when that value changes. _setData writes a value, queues jobs for its key
 * and sets that key's bit in _flag0, which the element render effects check to decide whether to
 * write text. Both render paths branch on a: when true, one text-style radio node is built;
 * otherwise, a view with an inner text node is built, and e decides whether the default slot sits
 * inside an extra text node.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot

class UniRadioComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-form/components/radio/radio.uvue"
    var a: Boolean = false
    /**
     * Tracks a GET on key "a" with the passed reactivity before returning, so any effect that
     * reads a through here depends on it; the other three getters follow the same pattern.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.`track`(this, TrackOpTypes.GET, "a")
        return a
    }
    var d: String = ""
    fun get_d(r: VueReactivity): String {
        r.`track`(this, TrackOpTypes.GET, "d")
        return d
    }
    var e: Boolean = false
    fun get_e(r: VueReactivity): Boolean {
        r.`track`(this, TrackOpTypes.GET, "e")
        return e
    }
    var h: String = ""
    fun get_h(r: VueReactivity): String {
        r.`track`(this, TrackOpTypes.GET, "h")
        return h
    }
    /**
     * Unknown keys are ignored, and a value of the wrong type, such as a String for "a", makes the
     * cast throw. Bits set: a is 0b1 (1), d is 0b1000 (8), e is 0b10000 (16), h is 0b10000000
     * (128). Nothing here clears them.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as Boolean
                _queueJobs(key)
                _flag0 = _flag0 or 0b1
            }
            "d" -> {
                d = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 0b1000
            }
            "e" -> {
                e = value as Boolean
                _queueJobs(key)
                _flag0 = _flag0 or 0b10000
            }
            "h" -> {
                h = value as String
                _queueJobs(key)
                _flag0 = _flag0 or 0b10000000
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val __r = this
        val __p = _page
        val __v = __elementVueReactivity
        // `_flatten == 0 || _flatten != 1` is false unless _flatten is exactly 1, so the flattened
        // variant is requested only then; for example, _flatten 0 or 2 both give false.
        val e1 = `elementFactory`(__p, { it.`createTextElement`(if(_flatten == 0 || _flatten != 1) false
        else true).also { it.`setCustomTagName`("radio") } }, true)
        val e2 = `elementFactory`(__p, { it.`createTextElement`(false) })
        val e3 = `elementFactory`(__p, { page -> page.`createViewElement`(if(_flatten == 0 || _flatten != 1) false
        else true).also { it.`setCustomTagName`("radio") }.also { it.`appendChild`(page.`createTextElement`(false)) } }, true)
        // a chooses the tree: true builds the text radio from e1 showing d, and false builds the
        // view radio from e3 showing h.
        return `createElementIf`(__p, { __r.get_a(__v) }, { ->
            val el = e1()
            val c1 = `childElement`(el)
            el.also {
            // Always track the value; write the text only on the first run or once the value was set.
            `renderElementEffect`({ isFirst ->
                if (!isFirst && (_flag0 and 0b1000) == 0) __r.get_d(__v)
                else `setElementText`(c1, __r.get_d(__v))
            })
            }
        }, {
            val el = e3()
            val c1 = `childElement`(el)
            `setElementInsertionState`(el, null)
            // e decides whether the default slot is created inside a new plain text element from
            // e2 or directly.
            `createElementIf`(__p, { __r.get_e(__v) }, { ->
                val el = e2()
                `setElementInsertionState`(el, null)
                `createElementSlot`(__p, "default", null)
                el
            }, {
                `createElementSlot`(__p, "default", null)
            })
            // c2 comes from c1, the text element that e3 appends to the view, and is the node that
            // receives h.
            val c2 = `childElement`(c1)
            el.also {
            // h is always read so the effect keeps tracking it, but its text is written only on
            // the first run or once h's bit 0b10000000 has been set.
            `renderElementEffect`({ isFirst ->
                if (!isFirst && (_flag0 and 0b10000000) == 0) __r.get_h(__v)
                else `setElementText`(c2, __r.get_h(__v))
            })
            }
        })
    }
    override fun _renderNativeView(): Any? {
        val __r = this
        val __p = _page
        val __v = __nativeViewVueReactivity
        // n3 returns the outer view and its text view together, read below as n[0] and n[1].
        val n1 = `nativeViewFactory`(__p, { arrayOf(it.`createNativeTextView`(if(_flatten == 0 || _flatten != 1) false
        else true)) }, true)
        val n2 = `nativeViewFactory`(__p, { arrayOf(it.`createNativeTextView`(false)) })
        val n3 = `nativeViewFactory`(__p, { arrayOf(it.`createNativeView`(if(_flatten == 0 || _flatten != 1) false
        else true), it.`createNativeTextView`(false)) }, true)
        // For a true, the native branch returns the text view alone, and no text from d is written
        // here.
        return `createNativeViewIf`(__p, { __r.get_a(__v) }, { ->
            n1()[0]
        }, {
            val n = n3()
            val c1 = n[0]
            val c2 = n[1]
            // Slot placement mirrors the element tree: the slot goes inside n2's text view when e
            // is true.
            `createNativeViewIf`(__p, { __r.get_e(__v) }, { ->
                val n = n2()
                val c1 = n[0]
                `createNativeViewSlot`(__p, "default", null)
                c1
            }, {
                `createNativeViewSlot`(__p, "default", null)
            })
            // Returns the outer view n[0] as the root of this branch.
            c1
        })
    }
}
