/*
 * Holds the bindable values of a list-view component in seventeen fields that feed the setters of
 * a native scroll view. Values arrive through _setData, which stores each one, queues jobs for its
 * key and sets a matching bit in the inherited _flag0 mask. The get_ accessors record a reactive
 * GET on the key before returning the field. The effect in _renderNativeView reads every key and
 * pushes a value to the scroll view on its first run or when that key's bit is set.
 * _renderKotlinElement builds an element tree with header, default, footer and refresher slots and
 * reads none of the values.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

/**
 * One field per bindable value, and the field name is the key everywhere: in the track call, in
 * the _setData dispatch and, through its bit, in the flag test inside the render effect.
 */
class UniListViewComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    // showScrollbar
    var b: Boolean = false

    // scrollWithAnimation
    var c: Boolean = false

    // type
    var d: Int = 0

    // bounces
    var e: Boolean = false

    // androidOverScroll
    var f: Boolean = false

    // refresherEnabled
    var j: Boolean = false

    // refresherTriggered
    var n: Boolean = false

    // associativeContainer
    var o: Int = 0

    // refresherDefaultStyle
    var q: Int = 0

    // androidScrollbarDraggable
    var r: Boolean = false

    private val _filename = "uni_modules/uni-list-view/components/list-view/list-view.uvue"
    override fun get_filename(): String {
        return _filename
    }
    // scrollTop
    var a: Number = 0

    // upperThreshold
    var g: Number = 0

    // lowerThreshold
    var h: Number = 0

    // scrollLeft
    var i: Number = 0

    // refresherThreshold
    var k: Number = 0

    // refresherMaxDragDistance
    var l: Number = 0

    // refresherBackground
    var m: Number = 0

    // Reactive reads: each records a GET dependency on its key before returning the value.
    fun get_a(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }

    fun get_c(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }

    fun get_d(r: VueReactivity): Int {
        // d is typed Int, unlike the Number fields, and is handed unchanged to type in the effect.
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }

    fun get_e(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }

    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f")
        return f
    }

    fun get_g(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }

    fun get_h(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }

    fun get_i(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "i")
        return i
    }

    fun get_j(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }

    fun get_k(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }

    fun get_l(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }

    fun get_m(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }

    fun get_n(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }

    fun get_o(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "o")
        return o
    }

    fun get_q(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "q")
        return q
    }

    fun get_r(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "r")
        // The parameter r shadows the field r here, so the field must be reached through this; a
        // bare r would be the VueReactivity argument.
        return this.r
    }

    /**
     * Keys with no branch fall through the when silently, so nothing is stored, queued or flagged
     * for them. Each branch stores the field before calling _queueJobs and sets the flag bit last,
     * so the field already holds the new value when the jobs are queued.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                // The cast throws for null or for a value of another type, and it does so before
                // any job is queued or any bit set, so a failed set leaves the field and _flag0
                // unchanged.
                this.a = value as Number
                this._queueJobs(key)
                // OR keeps bits that earlier calls set. If _flag0 is 1 from a pending a and h is
                // then set, it becomes 1 or 128 = 129, and the next effect run pushes both
                // scrollTop and lowerThreshold.
                this._flag0 = this._flag0.toInt() or 1
            }
            "b" -> {
                this.b = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 2
            }
            "c" -> {
                this.c = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 4
            }
            "d" -> {
                // This cast is to Int, so a numeric value boxed as another type, such as a Double
                // 1.0, is rejected and not converted.
                this.d = value as Int
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 8
            }
            "e" -> {
                this.e = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 16
            }
            "f" -> {
                this.f = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 32
            }
            "g" -> {
                this.g = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 64
            }
            "h" -> {
                this.h = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 128
            }
            "i" -> {
                this.i = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 256
            }
            "j" -> {
                this.j = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 512
            }
            "k" -> {
                this.k = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 1024
            }
            "l" -> {
                this.l = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 2048
            }
            "m" -> {
                this.m = value as Number
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 4096
            }
            "n" -> {
                this.n = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 8192
            }
            "o" -> {
                this.o = value as Int
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 16384
            }
            "q" -> {
                this.q = value as Int
                this._queueJobs(key)
                // q takes 65536, which skips 32768. The effect tests the same bit for q, so the
                // two places must change together.
                this._flag0 = this._flag0.toInt() or 65536
            }
            "r" -> {
                this.r = value as Boolean
                this._queueJobs(key)
                this._flag0 = this._flag0.toInt() or 131072
            }
        }
    }
    /**
     * Builds the element-based tree once through elementFactory and places the four slots into it.
     * No bindable field is read in this method.
     */
    @Suppress("USELESS_CAST")
    override fun _renderKotlinElement(): Any {
        val _ctx = this.get_page()
        val rf = __elementVueReactivity
        val el = elementFactory(_ctx, fun(uniPage: UniPage): UniElement {
            val create1 = _ctx.createScrollViewElement()
            create1.setCustomTagName("list-view")
            create1.appendChild(_ctx.createViewElement(false) as UniElement)
            val create2 = _ctx.createViewElement(false)
            create2.appendChild(_ctx.createViewElement(false) as UniElement)
            create1.appendChild(create2 as UniElement)
            create1.appendChild(_ctx.createViewElement(false) as UniElement)
            return create1 as UniElement
        }, true)() as UniElement
        // Walks the children in the order they were appended: el1 is the first view, el2 the
        // middle one that holds an inner view, and el3 the last. The result of childElement(el2)
        // is not stored.
        val el1 = childElement(el)
        val el2 = nextElement(el1)
        childElement(el2)
        val el3 = nextElement(el2)
        run {
            // Setting the insertion state before each createElementSlot decides where the slot
            // goes, so header lands in el1, default in el2 and footer in el3.
            setElementInsertionState(el1, null)
            createElementSlot(_ctx, "header", null)
        }
        run {
            setElementInsertionState(el2, null)
            createElementSlot(_ctx, "default", null)
        }
        run {
            setElementInsertionState(el3, null)
            createElementSlot(_ctx, "footer", null)
        }
        // refresher is inserted into the root scroll element itself, not into a child, and only
        // after the three child slots.
        setElementInsertionState(el, null)
        createElementSlot(_ctx, "refresher", null)
        return el
    }
    /**
     * Native counterpart of the element path. It creates one native scroll view followed by four
     * plain native views, then installs an effect that pushes the bindable values into the scroll
     * view.
     */
    @Suppress("USELESS_CAST")
    override fun _renderNativeView(): Any {
        val _ctx = this.get_page()
        val rf = __nativeViewVueReactivity
        val nv = nativeViewFactory(_ctx, fun(uniPage: UniPage): Array<UniNativeBaseView> {
            // The scroll view is built with UniNativeScrollViewOptions(1, false), and it is
            // element 0 of the array.
            return arrayOf(_ctx.createNativeScrollView(UniNativeScrollViewOptions(1, false)), _ctx.createNativeView(false), _ctx.createNativeView(false), _ctx.createNativeView(false), _ctx.createNativeView(false))
        }, true)() as Array<UniNativeBaseView>
        // nv1 is the scroll view created first, so the casts to UniNativeScrollView inside the
        // effect hold for every setter.
        val nv1 = nv[0]
        val nv2 = nv[1]
        val nv3 = nv[2]
        val nv4 = nv[3]
        val nv5 = nv[4]
        // Every value is read (and tracked) on each run; it is pushed to the view on the first run or when its flag bit is set.
        renderNativeViewEffect({ given0: Boolean ->
            if (given0 || (this._flag0.toInt() and 1) != 0) {
                (nv1 as UniNativeScrollView).scrollTop(this.get_a(rf))
            } else {
                // Reading a without pushing keeps its dependency registered while its bit is
                // clear. Without this else branch, track would not be called for a on such runs.
                this.get_a(rf)
            }
            // The tests are independent, so when several bits are set, each value is pushed in
            // this fixed order, from scrollTop down to androidScrollbarDraggable.
            if (given0 || (this._flag0.toInt() and 2) != 0) {
                (nv1 as UniNativeScrollView).showScrollbar(this.get_b(rf))
            } else {
                this.get_b(rf)
            }
            if (given0 || (this._flag0.toInt() and 4) != 0) {
                (nv1 as UniNativeScrollView).scrollWithAnimation(this.get_c(rf))
            } else {
                this.get_c(rf)
            }
            if (given0 || (this._flag0.toInt() and 8) != 0) {
                (nv1 as UniNativeScrollView).type(this.get_d(rf))
            } else {
                this.get_d(rf)
            }
            if (given0 || (this._flag0.toInt() and 16) != 0) {
                (nv1 as UniNativeScrollView).bounces(this.get_e(rf))
            } else {
                this.get_e(rf)
            }
            if (given0 || (this._flag0.toInt() and 32) != 0) {
                (nv1 as UniNativeScrollView).androidOverScroll(this.get_f(rf))
            } else {
                this.get_f(rf)
            }
            if (given0 || (this._flag0.toInt() and 64) != 0) {
                (nv1 as UniNativeScrollView).upperThreshold(this.get_g(rf))
            } else {
                this.get_g(rf)
            }
            if (given0 || (this._flag0.toInt() and 128) != 0) {
                (nv1 as UniNativeScrollView).lowerThreshold(this.get_h(rf))
            } else {
                this.get_h(rf)
            }
            if (given0 || (this._flag0.toInt() and 256) != 0) {
                (nv1 as UniNativeScrollView).scrollLeft(this.get_i(rf))
            } else {
                this.get_i(rf)
            }
            if (given0 || (this._flag0.toInt() and 512) != 0) {
                (nv1 as UniNativeScrollView).refresherEnabled(this.get_j(rf))
            } else {
                this.get_j(rf)
            }
            if (given0 || (this._flag0.toInt() and 1024) != 0) {
                (nv1 as UniNativeScrollView).refresherThreshold(this.get_k(rf))
            } else {
                this.get_k(rf)
            }
            if (given0 || (this._flag0.toInt() and 2048) != 0) {
                (nv1 as UniNativeScrollView).refresherMaxDragDistance(this.get_l(rf))
            } else {
                this.get_l(rf)
            }
            // m is converted with toInt before refresherBackground, so a fractional value is
            // truncated toward zero: 12.9 becomes 12. The other Number values are passed through
            // unconverted.
            if (given0 || (this._flag0.toInt() and 4096) != 0) {
                (nv1 as UniNativeScrollView).refresherBackground(this.get_m(rf).toInt())
            } else {
                this.get_m(rf)
            }
            if (given0 || (this._flag0.toInt() and 8192) != 0) {
                (nv1 as UniNativeScrollView).refresherTriggered(this.get_n(rf))
            } else {
                this.get_n(rf)
            }
            if (given0 || (this._flag0.toInt() and 16384) != 0) {
                (nv1 as UniNativeScrollView).associativeContainer(this.get_o(rf))
            } else {
                this.get_o(rf)
            }
            // Tests 65536, the same bit that _setData sets for q. That bit is not the next power
            // after 16384.
            if (given0 || (this._flag0.toInt() and 65536) != 0) {
                (nv1 as UniNativeScrollView).refresherDefaultStyle(this.get_q(rf))
            } else {
                this.get_q(rf)
            }
            if (given0 || (this._flag0.toInt() and 131072) != 0) {
                (nv1 as UniNativeScrollView).androidScrollbarDraggable(this.get_r(rf))
            } else {
                this.get_r(rf)
            }
        })
        // The native slots are created in the same header, default, footer, refresher order as on
        // the element path, but no insertion state is set for any of them.
        createNativeViewSlot(_ctx, "header", null)
        createNativeViewSlot(_ctx, "default", null)
        createNativeViewSlot(_ctx, "footer", null)
        createNativeViewSlot(_ctx, "refresher", null)
        // Returns the scroll view, the one native view that receives every setter call in the
        // effect.
        return nv1
    }
}
