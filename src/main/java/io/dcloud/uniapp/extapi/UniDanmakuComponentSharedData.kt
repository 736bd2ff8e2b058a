/*
 * Holds the shared data for a danmaku component and builds it twice, once as an element tree and
 * once as a native view tree. Each path creates one root from a factory, then runs a v-for over
 * the list in "a" that adds one text child per item, keyed by that item's own "a" string. In the
 * element path, a render effect ties each text node's content to the item's "c". The native path
 * only creates the text views and sets no text. "a" must be assigned through _setData before
 * either render runs.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniNativeView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementFor
import io.dcloud.uniappxv.vue.createNativeViewFor
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.toVueForItemKey
import io.dcloud.uniappxv.vue.useSharedDataVFor

class UniDanmakuComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
    }
    override fun get_filename(): String = "uni_modules/uni-video/components/video/danmaku.uvue"
    /**
     * Per-item data that drives the v-for. Reading it before _setData("a") has run throws, because
     * it is lateinit.
     */
    lateinit var a: UniSharedDataVFor<UniDanmakuComponentSharedData_VFor0>
    /**
     * Records a GET on key "a" with the given reactivity before returning, so effects that read
     * the list here rerun when _setData("a") queues jobs.
     */
    fun get_a(r: VueReactivity): UniSharedDataVFor<UniDanmakuComponentSharedData_VFor0> {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    /**
     * Only key "a" is handled, and any other key is ignored. The cast checks only that the value
     * is a UniSharedDataVFor, and a value of another type throws ClassCastException.
     */
    override fun `_setData`(key: String, value: Any?) {
            if (key == "a") {
                this.a = value as UniSharedDataVFor<UniDanmakuComponentSharedData_VFor0>
                this.`_queueJobs`("a")
                // bit 1 marks "a" as changed
                this.set_flag0(this.get_flag0().or(1))
            }
    }
    /**
     * Only the node with fid 0 and eid 0 gets a layout. The layout comes from the page for nodeId,
     * with white space 1 and color 0.
     */
    override fun `_createTextLayout`(fid: Int, eid: Int, nodeId: Int) {
        if (fid == 0 && eid == 0) {
            var layout: UniTextLayout = this.get_page().createTextLayout(nodeId)
            layout.setWhiteSpace(1)
            layout.setColor(0)
        }
    }
    override fun `_renderKotlinElement`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity: VueReactivity = __elementVueReactivity
        val textElementFactory: () -> UniElement = elementFactory(page, fun(page: UniPage): UniElement {
            return page.createTextElement(false)
        }
        )
        // The flatten test reduces to flatten == 1. This root factory passes true as its extra
        // argument, and the text factory passes none.
        val viewElementFactory: () -> UniElement = elementFactory(page, fun(page: UniPage): UniElement {
            return page.createViewElement(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1)
        }
        , true)
        val __el: UniElement = viewElementFactory()
        setElementInsertionState(__el, null)
        // The source function reads "a" through get_a, so list changes are tracked. The third
        // function supplies each item's key, and the trailing 1 is passed through to the helper.
        createElementFor(page, fun(): Any {
            return _ctx.get_a(renderReactivity)
        }
, fun(item: Any?, key: Any?, index: Number?): Any {
            // The item is unwrapped into its per-item data, and the cast throws if it is a
            // different type.
            val _ctx = useSharedDataVFor(item) as UniDanmakuComponentSharedData_VFor0
            val _el = textElementFactory()
            // Text is written to this child of _el, not to _el itself.
            val __e: UniElement = childElement(_el)
            renderElementEffect(fun(_reusable: Boolean) {
                // When not forced and "c" is unchanged, only read it so the effect keeps tracking it
                if (!_reusable && (_ctx.get_flag0() and 4) == 0) {
                    _ctx.get_c(renderReactivity)
                } else {
                    setElementText(__e, _ctx.get_c(renderReactivity))
                }
            }
            )
            return _el
        }
, fun(item: Any?, key: Any?, index: Number?): Any? {
            val _ctx = useSharedDataVFor(item) as UniDanmakuComponentSharedData_VFor0
            // The key is the item's "a" string, so two items with equal "a" get equal keys.
            return toVueForItemKey(_ctx.get_a(renderReactivity))
        }
, 1)
        return __el
    }
    override fun `_renderNativeView`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity: VueReactivity = __nativeViewVueReactivity
        // Each text view is given position 1 and opacity 0 and is never given text. The unwrapped
        // per-item data in the render function below is not read.
        val textViewFactory: () -> Array<UniNativeBaseView> = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val view: UniNativeTextView = page.createNativeTextView(false)
            view.position(1)
            view.opacity(0f)
            return arrayOf<UniNativeBaseView>(view)
        }
        )
        val rootViewFactory: () -> Array<UniNativeBaseView> = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val view: UniNativeView = page.createNativeView(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1)
            view.position(1)
            view.overflow(1)
            view.pointerEvents(1)
            return arrayOf<UniNativeBaseView>(view)
        }
        , true)
        val __els: Array<UniNativeBaseView> = rootViewFactory()
        // The factory returns an array, and only its first view is the root.
        val __el: UniNativeBaseView = __els[0]
        createNativeViewFor(page, fun(): Any {
            return _ctx.get_a(renderReactivity)
        }
, fun(item: Any?, key: Any?, index: Number?): Any {
            val _ctx = useSharedDataVFor(item) as UniDanmakuComponentSharedData_VFor0
            val __el = textViewFactory()[0]
            return __el
        }
, fun(item: Any?, key: Any?, index: Number?): Any? {
            val _ctx = useSharedDataVFor(item) as UniDanmakuComponentSharedData_VFor0
            return toVueForItemKey(_ctx.get_a(renderReactivity))
        }
, 1)
        return __el
    }
}
