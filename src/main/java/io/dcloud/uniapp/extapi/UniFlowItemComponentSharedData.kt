/*
 * Renders a flow item as a container with no fields of its own. Both paths build a single root
 * from a factory, place the "default" slot after it, and return that root. The element root is
 * tagged "flow-item", while the native root only gets position 1. The element path sets the root
 * as insertion state before creating the slot, and the native path has no such step.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniViewElement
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

class UniFlowItemComponentSharedData : UniSharedDataComponent {
    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {
    }
    override fun get_filename(): String = "uni_modules/uni-waterflow/components/flow-item/flow-item.uvue"
    override fun `_renderKotlinElement`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity = __elementVueReactivity
        val elementFactory: () -> UniElement = elementFactory(page, fun(page: UniPage): UniElement {
            // The flatten test reduces to flatten == 1, and the factory is created with true as
            // its extra argument.
            val __el: UniViewElement = page.createViewElement(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1)
            __el.setCustomTagName("flow-item")
            return __el
        }
        , true)
        val __el: UniElement = elementFactory()
        setElementInsertionState(__el, null)
        // The slot is named "default" and gets null as its third argument in both render paths.
        createElementSlot(page, "default", null)
        return __el
    }
    override fun `_renderNativeView`(): Any {
        val _ctx = this
        val page = _ctx.get_page()
        val renderReactivity = __nativeViewVueReactivity
        val nativeViewFactory: () -> Array<UniNativeBaseView> = nativeViewFactory(page, fun(page: UniPage): Array<UniNativeBaseView> {
            val view: UniNativeView = page.createNativeView(_ctx.get_flatten() != 0 && _ctx.get_flatten() == 1)
            view.position(1)
            return arrayOf<UniNativeBaseView>(view)
        }
        , true)
        val __els: Array<UniNativeBaseView> = nativeViewFactory()
        // The factory returns an array, and only its first view is kept and returned as the root.
        val __el: UniNativeBaseView = __els[0]
        createNativeViewSlot(page, "default", null)
        return __el
    }
}
