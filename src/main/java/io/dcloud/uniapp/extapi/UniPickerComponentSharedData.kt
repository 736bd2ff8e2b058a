/*
 * Renders a picker as a single root whose custom tag name is set to picker, with the default slot
 * placed inside it. Both the element path and the native-view path follow this shape. The class
 * declares no shared fields of its own, so nothing it stores drives a re-render.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniPickerComponentSharedData : UniSharedDataComponent {
    override fun get_filename(): String {
        return "uni_modules/uni-form/components/picker/picker.uvue"
    }

    constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : super(scope, options) {}

    override fun _renderKotlinElement(): Any? {
        val page = this.get_page()
        get__elementVueReactivity()
        val rootElement = elementFactory(page, factory@ fun(uniPage: UniPage): UniElement {
            // Only a flatten value of 1 yields true; 0 and any other value give false.
            val root = uniPage.createViewElement(if (this.get_flatten() != 0) this.get_flatten() == 1 else false)
            root.setCustomTagName("picker")
            return root as UniElement
        }, true).invoke() as UniElement
        // Sets the root, with no anchor, as the insertion target immediately before the default
        // slot is created.
        setElementInsertionState(rootElement, null)
        createElementSlot(page, "default", null)
        return rootElement
    }

    override fun _renderNativeView(): Any? {
        val page = this.get_page()
        get__nativeViewVueReactivity()
        val rootView = (nativeViewFactory(page, factory@ fun(uniPage: UniPage): Array<UniNativeBaseView> {
            // The factory returns a one-element array, and [0] takes the root view from it.
            return arrayOf(uniPage.createNativeView(if (this.get_flatten() != 0) this.get_flatten() == 1 else false) as UniNativeBaseView)
        }, true).invoke() as Array<UniNativeBaseView>)[0]
        createNativeViewSlot(page, "default", null)
        return rootView
    }
}
