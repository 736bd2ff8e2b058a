/*
 * Renders the sticky section as three nested views: a root tagged sticky-section, which holds one
 * inner view, which holds another. The element path builds that tree in a factory, then steps into
 * the children to set the insertion state before it creates the default slot. The native path
 * builds the same three views as a flat array and returns the first.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue._elementVueReactivity
import io.dcloud.uniappxv.vue._nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniStickySectionComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-list-view/components/sticky-section/sticky-section.uvue"
    override fun _renderKotlinElement(): Any? {
        val _page = this.get_page()
        val _cache = _elementVueReactivity
        // As in the other components here, only a flatten value of exactly 1 makes the root
        // flattened; the two inner views are always created unflattened.
        val _o_1 = elementFactory(_page, { _uPage -> _uPage.createViewElement((this.get_flatten() != 0) && (this.get_flatten() == 1)).also { element -> 
            element.setCustomTagName("sticky-section")
            element.appendChild(_uPage.createViewElement(false).also { element2 -> 
                element2.appendChild((_uPage.createViewElement(false) as UniElement))
            } as UniElement)
        } as UniElement }, true)
        val _c_1 = _o_1.invoke()
        // The insertion state is set on the result of childElement(_c_1), not on the root, and
        // this happens before the default slot is created below.
        childElement(_c_1).also { _oChildren ->
            childElement(_oChildren)
            setElementInsertionState(_oChildren, null)
        }
        val slot_default = createElementSlot(_page, "default", null);
        return _c_1
    }
    override fun _renderNativeView(): Any? {
        val _page = this.get_page()
        val _cache = _nativeViewVueReactivity
        val _o_1 = nativeViewFactory(_page, { _uPage -> arrayOf(_uPage.createNativeView((this.get_flatten() != 0) && (this.get_flatten() == 1)), _uPage.createNativeView(false), _uPage.createNativeView(false)) }, true)
        val _c_1 = _o_1.invoke()
        val slot_default = createNativeViewSlot(_page, "default", null);
        return _c_1[0]
    }
}
