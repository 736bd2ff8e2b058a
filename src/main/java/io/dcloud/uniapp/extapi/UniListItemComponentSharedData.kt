/*
 * Renders a list-item component whose only content is its default slot. The element path tags a
 * view element "list-item". The native path builds a native view and calls `position(1)` on it.
 * Each path calls its page factory at once for the root and then opens the "default" slot. Only
 * `_flatten` is read from the component, and only when the root is created.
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

class UniListItemComponentSharedData : UniSharedDataComponent {
    override fun get_filename(): String = "uni_modules/uni-list-view/components/list-item/list-item.uvue"
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options){}
    override fun `_renderKotlinElement`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __elementVueReactivity;
        val `_e_listitem` = elementFactory(`_ctx`, fun(page: UniPage): UniElement {
            // True only when `_flatten` equals 1; 0 or any other value gives false.
            val `_e_view` = page.createViewElement(this.`_flatten` != 0 && this.`_flatten` == 1);
            `_e_view`.setCustomTagName("list-item");
            return `_e_view`;
        }, true)();
        // This must come before `createElementSlot` so the slot is created with the list-item root
        // as the insertion target and a null anchor.
        setElementInsertionState(`_e_listitem`, null);
        createElementSlot(`_ctx`, "default", null);
        
        
        
        return _e_listitem;
    }
    override fun `_renderNativeView`(): Any? {
        val `_ctx` = this.`_page`;
        val `_r` = __nativeViewVueReactivity;
        val `_nv_view` = nativeViewFactory(`_ctx`, fun(page: UniPage): Array<UniNativeBaseView> {
            val `_nv_view` = page.createNativeView(this.`_flatten` != 0 && this.`_flatten` == 1)
            // `position(1)` is applied inside the factory, before the array is returned, so the
            // root is already configured when the slot is opened under it.
            `_nv_view`.position(1);
            return arrayOf(`_nv_view`);
        }, true)()[0]
        createNativeViewSlot(`_ctx`, "default", null);
        
        
        
        return _nv_view;
    }
}
