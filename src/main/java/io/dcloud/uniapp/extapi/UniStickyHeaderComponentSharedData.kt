/*
 * Builds the sticky header component's content in two forms: a single view element tagged
 * sticky-header, and a single native view given position and zIndex 1. Each render method gets the
 * page, builds its root through a factory and then creates the default slot. Nothing in either
 * path reads reactive data.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniStickyHeaderComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-list-view/components/sticky-header/sticky-header.uvue"
    override fun _renderKotlinElement(): Any? {
        val _page = this.get_page()
        val _cache = _elementVueReactivity
        // The root is flattened only when get_flatten() returns exactly 1; values such as 0 or 2
        // both give false.
        val _o_1 = elementFactory(_page, { _uPage -> _uPage.createViewElement((this.get_flatten() != 0) && (this.get_flatten() == 1)).also { element -> 
            element.setCustomTagName("sticky-header")
        } as UniElement }, true)
        val _c_1 = _o_1.invoke()
        setElementInsertionState(_c_1, null)
        val slot_default = createElementSlot(_page, "default", null);
        return _c_1
    }
    override fun _renderNativeView(): Any? {
        val _page = this.get_page()
        val _cache = _nativeViewVueReactivity
        // The native view is set up in place and wrapped in a one-element array, which the method
        // unwraps by returning index 0.
        val _o_1 = nativeViewFactory(_page, { _uPage -> _uPage.createNativeView((this.get_flatten() != 0) && (this.get_flatten() == 1)).let({ view: UniNativeView -> view.position(1); view.zIndex(1); arrayOf<UniNativeBaseView>(view); }) }, true)
        val _c_1 = _o_1.invoke()
        val slot_default = createNativeViewSlot(_page, "default", null);
        return _c_1[0]
    }
}
