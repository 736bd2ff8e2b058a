/*
 * Renders the switch component as a Kotlin element and as a native view. It has no data fields and
 * does not override _setData, so both paths produce a fixed structure: an outer node and one plain
 * inner view. The element path tags the outer view "switch" and appends the inner view as its
 * child. The native path creates the same pair as a two-entry array and returns the first entry.
 * The outer node is flattened only when get_flatten() equals 1.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniSwitchComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
        _filename = "uni_modules/uni-form/components/switch/switch.uvue"
    }
    private val _filename: String
    override fun get_filename(): String {
        return _filename
    }
    /**
     * Returns the outer fragment rather than its appended child, so callers receive the node
     * carrying the "switch" tag name.
     */
    override fun _renderKotlinElement(): Any {
        val page = get_page()
        val _elementVueReactivity = get__elementVueReactivity()
        val _renderElement0 = elementFactory(page, { page: UniPage ->
            val _fragment = page.createViewElement((get_flatten() != 0 && get_flatten() == 1))
            _fragment.setCustomTagName("switch")
            _fragment.appendChild(page.createViewElement(false) as UniElement)
            _fragment
        } as (UniPage) -> UniElement, true)
        val _fragment = _renderElement0() as UniElement
        childElement(_fragment)
        return _fragment
    }
    override fun _renderNativeView(): Any {
        val page = get_page()
        val _nativeViewVueReactivity = get__nativeViewVueReactivity()
        val _renderNativeView0 = nativeViewFactory(page, { page: UniPage ->
            arrayOf(page.createNativeView((get_flatten() != 0 && get_flatten() == 1)), page.createNativeView(false))
        } as (UniPage) -> Array<UniNativeBaseView>, true)
        val _fragment = _renderNativeView0()
        val _view = _fragment[0]
        val _view1 = _fragment[1]
        return _view
    }
}
