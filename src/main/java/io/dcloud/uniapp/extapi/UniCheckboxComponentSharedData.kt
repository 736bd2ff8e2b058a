/*
 * Renders a checkbox in one of two forms, as UniElement nodes or as native views, using four
 * fields that are set through _setData. Each setter stores its value, queues the key and records a
 * bit for that key in _flag0, and each get_ function registers a reactive read before it returns.
 * Both render methods branch on a: when it is true, one text node is built; otherwise they build a
 * view whose content depends on e and holds the default slot. Only the element path writes d and h
 * into text nodes, through effects that rerun when the keys they track change.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText

class UniCheckboxComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-form/components/checkbox/checkbox.uvue"
    var a: Boolean = false
    /**
     * Calls track with GET and the key name before returning, so a render or effect that reads a
     * through this getter registers the read with r. Reading the field directly skips tracking.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    var d: String = ""
    fun get_d(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }
    var e: Boolean = false
    fun get_e(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }
    var h: String = ""
    fun get_h(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }
    /**
     * Stores the value in the matching field, queues the key and ORs that key's bit into _flag0.
     * Keys other than a, d, e and h are ignored. The cast throws if the value is null or of
     * another type, and then nothing is stored or queued.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as Boolean
                this._queueJobs("a")
                // Each bit follows the key's letter position counted from a: a is 1 shl 0 = 0x1, d
                // is 1 shl 3 = 0x8, e is 1 shl 4 = 0x10 and h is 1 shl 7 = 0x80. The render
                // effects test the d and h bits.
                this._flag0 = this._flag0 or 0x1
            }
            "d" -> {
                this.d = value as String
                this._queueJobs("d")
                this._flag0 = this._flag0 or 0x8
            }
            "e" -> {
                this.e = value as Boolean
                this._queueJobs("e")
                this._flag0 = this._flag0 or 0x10
            }
            "h" -> {
                this.h = value as String
                this._queueJobs("h")
                this._flag0 = this._flag0 or 0x80
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val _ktx = this
        val _page = _ktx._page
        val _r = __elementVueReactivity
        val _factory0 = elementFactory(_page, {
            // The flag is true only when _flatten is exactly 1. For 0 or 2 it is false.
            val _native_element = it.createTextElement(((this._flatten != 0 && this._flatten == 1)))
            _native_element.setCustomTagName("checkbox")
            _native_element
        }, true)
        val _factory2 = elementFactory(_page, {
            it.createTextElement(false) as UniElement
        })
        val _factory3 = elementFactory(_page, {
            val _native_element = it.createViewElement(((this._flatten != 0 && this._flatten == 1)))
            _native_element.setCustomTagName("checkbox")
            _native_element.appendChild(it.createTextElement(false) as UniElement)
            _native_element
        }, true)
        // When get_a returns true, the first lambda builds the single text node; otherwise the
        // second lambda builds the view branch. Because the condition reads a through get_a, the
        // read is tracked.
        return createElementIf(_page, { ->
            this.get_a(_r)
        }, { ->
            val _element = _factory0()
            val _result = childElement(_element)
            renderElementEffect({ _hydrating ->
                // Key not set through _setData: only read it to keep it tracked
                if (!_hydrating && (this._flag0 and 0x8) == 0) {
                    this.get_d(_r)
                } else {
                    val _newValue = this.get_d(_r)
                    setElementText(_result, _newValue)
                }
            })
            _element
        }, { ->
            val _element2 = _factory3()
            val _result2 = childElement(_element2)
            setElementInsertionState(_element2, null)
            // Nested branch on e: when it is true, a separate text element is built and the
            // default slot is created after it; when it is false, only the default slot is
            // created.
            createElementIf(_page, { ->
                this.get_e(_r)
            }, { ->
                val _element = _factory2()
                setElementInsertionState(_element, null)
                createElementSlot(_page, "default", null)
                _element
            }, { ->
                createElementSlot(_page, "default", null)
            })
            // _result is taken from _result2, the node childElement returned for the view. It
            // receives h under the same rule as d, keyed on bit 0x80.
            val _result = childElement(_result2)
            renderElementEffect({ _hydrating ->
                // Key not set through _setData: only read it to keep it tracked
                if (!_hydrating && (this._flag0 and 0x80) == 0) {
                    this.get_h(_r)
                } else {
                    val _newValue = this.get_h(_r)
                    setElementText(_result, _newValue)
                }
            })
            _element2
        })
    }
    /**
     * Builds the same branching on a and e from native views, but it neither reads d or h nor sets
     * any text from them.
     */
    override fun _renderNativeView(): Any? {
        val _ktx = this
        val _page = _ktx._page
        val _r = __nativeViewVueReactivity
        val _factory0 = nativeViewFactory(_page, {
            arrayOf(it.createNativeTextView(((this._flatten != 0 && this._flatten == 1))))
        }, true)
        val _factory1 = nativeViewFactory(_page, {
            arrayOf(it.createNativeTextView(false))
        })
        val _factory2 = nativeViewFactory(_page, {
            // A single factory call yields both the container view and a text view. The code below
            // takes index 0 as the root and index 1 as the text view.
            arrayOf(it.createNativeView(((this._flatten != 0 && this._flatten == 1))), it.createNativeTextView(false))
        }, true)
        return createNativeViewIf(_page, { ->
            this.get_a(_r)
        }, { ->
            _factory0()[0]
        }, { ->
            val _views = _factory2()
            val _rootNativeView = _views[0]
            val _result = _views[1]
            createNativeViewIf(_page, { ->
                this.get_e(_r)
            }, { ->
                val _views2 = _factory1()
                val _el = _views2[0]
                createNativeViewSlot(_page, "default", null)
                _el
            }, { ->
                createNativeViewSlot(_page, "default", null)
            })
            _rootNativeView
        })
    }
}
