/*
 * Renders a form component whose only content is its default slot, in two forms:
 * `_renderKotlinElement` builds a view element with custom tag "form", and `_renderNativeView`
 * builds a plain native view. Each path builds its root through a page factory and calls the
 * result at once, then opens the "default" slot for that root. The `_flatten` value is read only
 * when the root is created, and the two paths share no other state.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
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

class UniFormComponentSharedData : UniSharedDataComponent {
    override fun get_filename(): String = "uni_modules/uni-form/components/form/form.uvue"
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options){}
    override fun `_renderKotlinElement`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __elementVueReactivity;
        val `_e_form` = elementFactory(`_ctx`, fun(page: UniPage): UniElement {
            // The test is true only when `_flatten` equals 1. For 0, 2 or any other value it is
            // false, so the native path at the bottom receives the same flag.
            val `_e_view` = page.createViewElement(this.`_flatten` != 0 && this.`_flatten` == 1);
            `_e_view`.setCustomTagName("form");
            return `_e_view`;
        }, true)();
        // This runs before `createElementSlot`, so the slot is created with the form root as the
        // insertion target and a null anchor.
        setElementInsertionState(`_e_form`, null);
        createElementSlot(`_ctx`, "default", null);
        
        
        
        return _e_form;
    }
    override fun `_renderNativeView`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __nativeViewVueReactivity;
        val `_nv_view` = nativeViewFactory(`_ctx`, fun(page: UniPage): Array<UniNativeBaseView> {
            return arrayOf(page.createNativeView(this.`_flatten` != 0 && this.`_flatten` == 1));
        }, true)()[0]
        createNativeViewSlot(`_ctx`, "default", null);
        
        
        
        return _nv_view;
    }
}
