/*
 * Renders the checkbox-group container as one view that holds only the default slot, either as a
 * UniElement or as a native view. Neither path reads or tracks any field of this class. The view
 * is created by a factory, and the slot is created afterwards, in that order.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniCheckboxGroupComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-form/components/checkbox-group/checkbox-group.uvue"
    override fun _renderKotlinElement(): Any {
        val _ktx = this
        val _page = _ktx._page
        val _r = __elementVueReactivity
        val _factory0 = elementFactory(_page, {
            // The flat flag is true only when _flatten equals 1, so a value such as 2 gives false.
            val _native_element = it.createViewElement(((this._flatten != 0 && this._flatten == 1)))
            _native_element.setCustomTagName("checkbox-group")
            _native_element
        }, true)
        val _element = _factory0()
        // The new view is set as the insertion state just before createElementSlot is called.
        setElementInsertionState(_element, null)
        createElementSlot(_page, "default", null)
        return _element
    }
    override fun _renderNativeView(): Any {
        val _ktx = this
        val _page = _ktx._page
        val _r = __nativeViewVueReactivity
        val _factory0 = nativeViewFactory(_page, {
            arrayOf(it.createNativeView(((this._flatten != 0 && this._flatten == 1))))
        }, true)
        val _views = _factory0()
        val _rootNativeView = _views[0]
        // Unlike the element path, no insertion state is set here before the slot is created.
        createNativeViewSlot(_page, "default", null)
        return _rootNativeView
    }
}
