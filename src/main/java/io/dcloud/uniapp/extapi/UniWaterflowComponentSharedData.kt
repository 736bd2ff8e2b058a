/*
 * Holds the reactive state of a waterflow component and renders it either as a scroll-view element
 * tree or as a native scroll view. Each single-letter field is written through _setData, which
 * stores the value, queues jobs for its key and sets that key's bit in flag0. The get_ methods
 * record a reactivity read before returning their field. The native render effect reads every
 * field through those getters and pushes only the flagged ones onto the scroll view, or all of
 * them on a forced update. The element render path builds the tree and slots without reading any
 * field.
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
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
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

class UniWaterflowComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {}

    private val _filename = "uni_modules/uni-waterflow/components/waterflow/waterflow.uvue"
    override fun get_filename(): String {
        return _filename
    }

    /**
     * The native effect passes a to scrollTop. Change it, and every other field here, through
     * _setData: a direct assignment sets no flag bit, so the effect does not push the new value
     * unless it is forced.
     */
    var a: Number = 0
    /**
     * Tracks a GET on key "a" with the caller's reactivity before returning, so the running effect
     * registers a dependency on "a". Every getter below follows the same pattern for its own key.
     */
    fun get_a(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }

    var b: Boolean = false
    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }

    var c: Boolean = false
    fun get_c(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }

    /**
     * d is an Int, and _setData casts with as Int, so a boxed Double such as 1.0 throws instead of
     * converting.
     */
    var d: Int = 0
    fun get_d(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "d")
        return d
    }

    var e: Boolean = false
    fun get_e(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }

    var f: Boolean = false
    fun get_f(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "f")
        return f
    }

    var g: Number = 0
    fun get_g(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }

    var h: Number = 0
    fun get_h(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "h")
        return h
    }

    var i: Number = 0
    fun get_i(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "i")
        return i
    }

    var j: Boolean = false
    fun get_j(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }

    var k: Number = 0
    fun get_k(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "k")
        return k
    }

    var l: Number = 0
    fun get_l(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "l")
        return l
    }

    var m: Number = 0
    fun get_m(r: VueReactivity): Number {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }

    var n: Boolean = false
    fun get_n(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "n")
        return n
    }

    var o: Int = 0
    fun get_o(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "o")
        return o
    }

    var q: Int = 0
    fun get_q(r: VueReactivity): Int {
        r.track(this, TrackOpTypes.GET, "q")
        return q
    }

    var r: Boolean = false
    fun get_r(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "r")
        // this.r is needed here because a plain r would name the VueReactivity parameter, not the
        // Boolean field.
        return this.r
    }

    /**
     * Unknown keys match no branch and are ignored. Each branch casts the value with as to the
     * field's exact type, so a null or a value of another type throws before the field, the job
     * queue or flag0 is touched. For example, _setData("c", true) stores true in c, queues "c" and
     * ORs 0x00000004 into flag0. A second call leaves that bit set, because OR is idempotent.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as Number
                _queueJobs("a")
                set_flag0(get_flag0() or 0x00000001)
            }
            "b" -> {
                b = value as Boolean
                _queueJobs("b")
                set_flag0(get_flag0() or 0x00000002)
            }
            "c" -> {
                c = value as Boolean
                _queueJobs("c")
                set_flag0(get_flag0() or 0x00000004)
            }
            "d" -> {
                d = value as Int
                _queueJobs("d")
                set_flag0(get_flag0() or 0x00000008)
            }
            "e" -> {
                e = value as Boolean
                _queueJobs("e")
                set_flag0(get_flag0() or 0x00000010)
            }
            "f" -> {
                f = value as Boolean
                _queueJobs("f")
                set_flag0(get_flag0() or 0x00000020)
            }
            "g" -> {
                g = value as Number
                _queueJobs("g")
                set_flag0(get_flag0() or 0x00000040)
            }
            "h" -> {
                h = value as Number
                _queueJobs("h")
                set_flag0(get_flag0() or 0x00000080)
            }
            "i" -> {
                i = value as Number
                _queueJobs("i")
                set_flag0(get_flag0() or 0x00000100)
            }
            "j" -> {
                j = value as Boolean
                _queueJobs("j")
                set_flag0(get_flag0() or 0x00000200)
            }
            "k" -> {
                k = value as Number
                _queueJobs("k")
                set_flag0(get_flag0() or 0x00000400)
            }
            "l" -> {
                l = value as Number
                _queueJobs("l")
                set_flag0(get_flag0() or 0x00000800)
            }
            "m" -> {
                m = value as Number
                _queueJobs("m")
                set_flag0(get_flag0() or 0x00001000)
            }
            "n" -> {
                n = value as Boolean
                _queueJobs("n")
                set_flag0(get_flag0() or 0x00002000)
            }
            "o" -> {
                o = value as Int
                _queueJobs("o")
                set_flag0(get_flag0() or 0x00004000)
            }
            "q" -> {
                q = value as Int
                _queueJobs("q")
                // q owns bit 0x00010000 and r owns 0x00020000. Every key has its own bit, and each
                // bit must equal the one tested for that key in _renderNativeView, or the change
                // is never pushed.
                set_flag0(get_flag0() or 0x00010000)
            }
            "r" -> {
                r = value as Boolean
                _queueJobs("r")
                set_flag0(get_flag0() or 0x00020000)
            }
        }
    }

    /**
     * Builds the element form of the component. The r local is obtained here, but no getter is
     * called on this path.
     */
    override fun _renderKotlinElement(): Any {
        val page = get_page()
        val r = __elementVueReactivity
        // The factory creates a scroll-view element, renames its tag to "waterflow" and appends
        // first a comment node and then a view element.
        val _component_waterflow_factory = elementFactory(page, { p: UniPage ->
            val el = p.createScrollViewElement()
            el.setCustomTagName("waterflow")
            el.appendChild(p.createComment("") as UniElement)
            el.appendChild(p.createViewElement(false) as UniElement)
            el as UniElement
        }, true);
        val _component_waterflow = _component_waterflow_factory()
        // _child_0 is taken from the waterflow element and passed to nextElement. It then serves
        // as the reference in the insertion state under which the default slot is created.
        val _child_0 = childElement(_component_waterflow)
        nextElement(_child_0)
        setElementInsertionState(_component_waterflow, _child_0)
        createElementSlot(page, "default", null)
        // Before each of the refresher and load-more slots, the insertion state is reset to the
        // waterflow element with a null reference.
        setElementInsertionState(_component_waterflow, null)
        createElementSlot(page, "refresher", null)
        setElementInsertionState(_component_waterflow, null)
        createElementSlot(page, "load-more", null)
        return _component_waterflow
    }

    override fun _renderNativeView(): Any {
        val page = get_page()
        val r = __nativeViewVueReactivity
        // The factory returns a native scroll view followed by a plain native view. Their order
        // matters, because the lines below read index 0 as the scroll view and index 1 as the
        // child view.
        val _component_waterflow_factory = nativeViewFactory(page, { p: UniPage ->
            arrayOf(p.createNativeScrollView(UniNativeScrollViewOptions(1, false)), p.createNativeView(false))
        }, true);
        val _component_waterflow_arr = _component_waterflow_factory() as Array<UniNativeBaseView>
        val _component_waterflow = _component_waterflow_arr[0]
        val _navtiveChildView_0 = _component_waterflow_arr[1]
        // Each block pushes a field to the scroll view when _forceUpdate is true or its flag0 bit
        // is set. Otherwise it still calls the getter, so the dependency stays tracked and a later
        // change reruns the effect. For example, with only 0x00000002 set and no forced update,
        // the effect calls only showScrollbar(get_b(r)). All other fields are merely read.
        renderNativeViewEffect({ _forceUpdate ->
            if (_forceUpdate || (get_flag0() and 0x00000001) != 0) {
                (_component_waterflow as UniNativeScrollView).scrollTop(
                    get_a(r)
                )
            } else {
                get_a(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000002) != 0) {
                (_component_waterflow as UniNativeScrollView).showScrollbar(
                    get_b(r)
                )
            } else {
                get_b(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000004) != 0) {
                (_component_waterflow as UniNativeScrollView).scrollWithAnimation(
                    get_c(r)
                )
            } else {
                get_c(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000008) != 0) {
                (_component_waterflow as UniNativeScrollView).type(
                    get_d(r)
                )
            } else {
                get_d(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000010) != 0) {
                (_component_waterflow as UniNativeScrollView).bounces(
                    get_e(r)
                )
            } else {
                get_e(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000020) != 0) {
                (_component_waterflow as UniNativeScrollView).androidOverScroll(
                    get_f(r)
                )
            } else {
                get_f(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000040) != 0) {
                (_component_waterflow as UniNativeScrollView).upperThreshold(
                    get_g(r)
                )
            } else {
                get_g(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000080) != 0) {
                (_component_waterflow as UniNativeScrollView).lowerThreshold(
                    get_h(r)
                )
            } else {
                get_h(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000100) != 0) {
                (_component_waterflow as UniNativeScrollView).scrollLeft(
                    get_i(r)
                )
            } else {
                get_i(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000200) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherEnabled(
                    get_j(r)
                )
            } else {
                get_j(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000400) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherThreshold(
                    get_k(r)
                )
            } else {
                get_k(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00000800) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherMaxDragDistance(
                    get_l(r)
                )
            } else {
                get_l(r)
            }
            // m is a Number, but refresherBackground receives toInt(), so a fractional value such
            // as 2.7 arrives as 2.
            if (_forceUpdate || (get_flag0() and 0x00001000) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherBackground(
                    get_m(r).toInt()
                )
            } else {
                get_m(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00002000) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherTriggered(
                    get_n(r)
                )
            } else {
                get_n(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00004000) != 0) {
                (_component_waterflow as UniNativeScrollView).associativeContainer(
                    get_o(r)
                )
            } else {
                get_o(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00010000) != 0) {
                (_component_waterflow as UniNativeScrollView).refresherDefaultStyle(
                    get_q(r)
                )
            } else {
                get_q(r)
            }
            if (_forceUpdate || (get_flag0() and 0x00020000) != 0) {
                (_component_waterflow as UniNativeScrollView).androidScrollbarDraggable(
                    get_r(r)
                )
            } else {
                get_r(r)
            }
        })
        // The three slots are created after the effect has been registered. No insertion state is
        // set on this path.
        createNativeViewSlot(page, "default", null)
        createNativeViewSlot(page, "refresher", null)
        createNativeViewSlot(page, "load-more", null)
        return _component_waterflow
    }
}
