/*
 * Backs a button component whose state arrives as shared data: _setData stores each of eight keys,
 * queues a job for it and ORs a bit into flag0, while the get_ accessors record a read with the
 * given VueReactivity before returning. Both renderers branch on a. When it is true they build a
 * view holding a comment placeholder and a text child, then component b and the default slot; when
 * it is false they build a text element with the slot. The element renderer's effects push g, h, i
 * or p, q, r into hover settings, and the native-view renderer builds the same branches without
 * those settings.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

internal class UniButtonComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-form/components/button/button.uvue"

    /**
     * Chooses the branch in both renderers: true gives the view with component b, false gives the
     * text element.
     */
    var a: Boolean = false

    /**
     * Component passed to createElementComponentWithFallback or
     * createNativeViewComponentWithFallback in the true branch, and it may be null.
     */
    var b: UniSharedDataComponent? = null

    var g: Number = 0

    var h: Number = 0

    var i: Boolean = false

    var p: Number = 0

    var q: Number = 0

    var r: Boolean = false
    /**
     * Each getter tracks a GET on its key before reading, so an effect or condition that calls it
     * re-runs after _setData changes that key; a direct field read records nothing.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    fun get_b(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "b")
        return this.b
    }
    fun get_g(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "g")
        return this.g
    }
    fun get_h(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h")
        return this.h
    }
    fun get_i(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "i")
        return this.i
    }
    fun get_p(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "p")
        return this.p
    }
    fun get_q(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "q")
        return this.q
    }
    fun get_r(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "r")
        return this.r
    }
    // Each key queues its update and sets its dirty bit so the render effects apply it.
    override fun _setData(key: String, value: Any?) {
        // Keys outside these eight match no branch and are dropped. The casts throw when the value
        // has another type, or when it is null for a non-null type; only b accepts null. Example:
        // _setData("h", 400) with flag0 at 0 stores 400, queues "h" and leaves flag0 at 128.
        when (key) {
            "a" -> {
                this.a = value as Boolean
                this._queueJobs("a")
                this.set_flag0(this.get_flag0() or 1)
            }
            "b" -> {
                this.b = value as UniSharedDataComponent?
                this._queueJobs("b")
                this.set_flag0(this.get_flag0() or 2)
            }
            "g" -> {
                this.g = value as Number
                this._queueJobs("g")
                this.set_flag0(this.get_flag0() or 64)
            }
            "h" -> {
                this.h = value as Number
                this._queueJobs("h")
                this.set_flag0(this.get_flag0() or 128)
            }
            "i" -> {
                this.i = value as Boolean
                this._queueJobs("i")
                this.set_flag0(this.get_flag0() or 256)
            }
            "p" -> {
                this.p = value as Number
                this._queueJobs("p")
                this.set_flag0(this.get_flag0() or 32768)
            }
            "q" -> {
                this.q = value as Number
                this._queueJobs("q")
                this.set_flag0(this.get_flag0() or 65536)
            }
            "r" -> {
                this.r = value as Boolean
                this._queueJobs("r")
                this.set_flag0(this.get_flag0() or 131072)
            }
        }
    }
    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        val reactivity = __elementVueReactivity
        val viewElementFactory = elementFactory(page, fun (page: UniPage): UniElement {
            // Flattening is requested only when get_flatten() returns 1; the text child inside the
            // view is never flattened.
            val el = page.createViewElement(this.get_flatten() != 0 && this.get_flatten() == 1)
            el.setCustomTagName("button")
            // The empty comment and the text element become the first and second children that
            // childElement and nextElement fetch below.
            el.appendChild(page.createComment("") as UniElement)
            el.appendChild(page.createTextElement(false) as UniElement)
            return el
        }
        , true)
        val textElementFactory = elementFactory(page, fun (page: UniPage): UniElement {
            val el = page.createTextElement(this.get_flatten() != 0 && this.get_flatten() == 1)
            el.setCustomTagName("button")
            return el
        }
        , true)
        // The condition reads a through the tracked getter, so setting a through _setData makes
        // the branch choice run again.
        return createElementIf(page, fun (): Boolean {
            return this.get_a(reactivity)
        }
        , fun (): Any {
            val el = viewElementFactory()
            val cn = childElement(el)
            val en = nextElement(cn)
            renderElementEffect(fun (isMounted: Boolean) {
                // On the first run a clear bit means the value is only read, to subscribe, and the
                // element keeps its default; a set bit, or any later run, applies it. Example:
                // mounting with flag0 = 64 calls hoverStartTime(g), while mounting with flag0 = 0
                // does not.
                if (!isMounted && (this.get_flag0() and 64) == 0) {
                    this.get_g(reactivity)
                } else {
                    (el as UniViewElement).hoverStartTime(this.get_g(reactivity))
                }
                if (!isMounted && (this.get_flag0() and 128) == 0) {
                    this.get_h(reactivity)
                } else {
                    (el as UniViewElement).hoverStayTime(this.get_h(reactivity))
                }
                if (!isMounted && (this.get_flag0() and 256) == 0) {
                    this.get_i(reactivity)
                } else {
                    (el as UniViewElement).hoverStopPropagation(this.get_i(reactivity))
                }
            }
            )
            // Component b is created after the insertion state is set to el with the comment cn,
            // and the default slot after it is set to the text child en, so each create call
            // follows the state set just before it.
            setElementInsertionState(el, cn)
            createElementComponentWithFallback(page, this.get_b(reactivity))
            setElementInsertionState(en, null)
            createElementSlot(page, "default", null)
            return el
        }
        , fun (): Any {
            val el = textElementFactory()
            setElementInsertionState(el, null)
            createElementSlot(page, "default", null)
            // The text branch checks bits 32768, 65536 and 131072 for p, q and r, separate from
            // the view branch's 64, 128 and 256, so each branch reacts only to its own pending
            // values.
            renderElementEffect(fun (isMounted: Boolean) {
                if (!isMounted && (this.get_flag0() and 32768) == 0) {
                    this.get_p(reactivity)
                } else {
                    (el as UniTextElement).hoverStartTime(this.get_p(reactivity))
                }
                if (!isMounted && (this.get_flag0() and 65536) == 0) {
                    this.get_q(reactivity)
                } else {
                    (el as UniTextElement).hoverStayTime(this.get_q(reactivity))
                }
                if (!isMounted && (this.get_flag0() and 131072) == 0) {
                    this.get_r(reactivity)
                } else {
                    (el as UniTextElement).hoverStopPropagation(this.get_r(reactivity))
                }
            }
            )
            return el
        }
        )
    }
    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        val reactivity = __nativeViewVueReactivity
        val nativeViewsFactory = nativeViewFactory(page, fun (page: UniPage): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(
                page.createNativeView(this.get_flatten() != 0 && this.get_flatten() == 1),
                page.createNativeTextView(false)
            )
        }
        , true)
        val nativeTextViewFactory = nativeViewFactory(page, fun (page: UniPage): Array<UniNativeBaseView> {
            return arrayOf<UniNativeBaseView>(
                page.createNativeTextView(this.get_flatten() != 0 && this.get_flatten() == 1)
            )
        }
        , true)
        return createNativeViewIf(page, fun (): Boolean {
            return this.get_a(reactivity)
        }
        , fun (): Any {
            // The factory returns the view first and the text view second, matching the indices
            // read here.
            val t0 = nativeViewsFactory()
            val el = t0[0]
            val textEl = t0[1]
            createNativeViewComponentWithFallback(page, this.get_b(reactivity))
            createNativeViewSlot(page, "default", null)
            return el
        }
        , fun (): Any {
            val el = nativeTextViewFactory()[0]
            createNativeViewSlot(page, "default", null)
            return el
        }
        )
    }
}
