/*
 * Builds the swiper-item component both as a Kotlin element tree and as a native view tree, driven
 * by one Boolean field a. _setData writes a, queues jobs for key "a" and sets bit 1 of flag0.
 * get_a records a reactive GET before returning the value, which makes each render path's
 * condition depend on a. Both render methods build an outer node first. When a is true, the
 * default slot goes inside an extra plain view; otherwise the slot is emitted directly.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniSwiperItemComponentSharedData : UniSharedDataComponent {
    /**
     * Defaults to false, so until _setData receives key "a" both render paths take the branch that
     * emits the slot without a wrapper view.
     */
    var a: Boolean = false
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
        _filename = "uni_modules/uni-swiper/components/swiper-item/swiper-item.uvue"
    }
    /**
     * Tracks key "a" on the given reactivity instance before reading the field, so a caller
     * running inside a reactive condition registers a dependency on a.
     */
    fun get_a(r: VueReactivity): Boolean {
        r.track(this, io.dcloud.uniappxv.vue.reactivity.TrackOpTypes.GET, "a")
        return a
    }
    private val _filename: String
    override fun get_filename(): String {
        return _filename
    }
    /**
     * Only key "a" is handled and any other key is ignored. value must be a Boolean or the cast
     * throws ClassCastException. The OR keeps flag bits already set by other changes.
     */
    override fun _setData(key: String, value: Any?) {
        if (key == "a") {
            this.a = value as Boolean
            _queueJobs("a")
            set_flag0((get_flag0() or 1))
        }
    }
    override fun _renderKotlinElement(): Any {
        val page = get_page()
        val _elementVueReactivity = get__elementVueReactivity()
        // This factory omits the trailing true argument and builds only the inner wrapper view
        // used by the true branch.
        val _renderElement0 = elementFactory(page, { page: UniPage ->
            page.createViewElement(false)
        } as (UniPage) -> UniElement)
        val _renderElement1 = elementFactory(page, { page: UniPage ->
            val _fragment = page.createViewElement((get_flatten() != 0 && get_flatten() == 1))
            _fragment.setCustomTagName("swiper-item")
            _fragment.visibility(1)
            _fragment
        } as (UniPage) -> UniElement, true)
        val _fragment = _renderElement1() as UniElement
        setElementInsertionState(_fragment, null)
        // The condition reads a through get_a with the element reactivity instance. Its true
        // branch creates a view and places the default slot under it; the false branch creates
        // only the slot.
        createElementIf(page, {
            return@createElementIf get_a(_elementVueReactivity)
        }, { ->
            val _view = _renderElement0()
            setElementInsertionState(_view, null)
            createElementSlot(page, "default", null)
            _view
        }, {
            createElementSlot(page, "default", null)
        })
        return _fragment
    }
    override fun _renderNativeView(): Any {
        val page = get_page()
        val _nativeViewVueReactivity = get__nativeViewVueReactivity()
        val _renderNativeView0 = nativeViewFactory(page, { page: UniPage ->
            arrayOf(page.createNativeView(false))
        } as (UniPage) -> Array<UniNativeBaseView>)
        val _renderNativeView1 = nativeViewFactory(page, { page: UniPage ->
            val _fragment = page.createNativeView((get_flatten() != 0 && get_flatten() == 1))
            // The native outer view gets position(1) instead of the custom tag name and visibility
            // set on the element path.
            _fragment.position(1)
            arrayOf(_fragment)
        } as (UniPage) -> Array<UniNativeBaseView>, true)
        // The factory returns a one-entry array, so index 0 is the outer view and is what this
        // method returns.
        val _fragment = _renderNativeView1()[0]
        createNativeViewIf(page, {
            return@createNativeViewIf get_a(_nativeViewVueReactivity)
        }, { ->
            val _view = _renderNativeView0()[0]
            createNativeViewSlot(page, "default", null)
            _view
        }, {
            createNativeViewSlot(page, "default", null)
        })
        return _fragment
    }
}
