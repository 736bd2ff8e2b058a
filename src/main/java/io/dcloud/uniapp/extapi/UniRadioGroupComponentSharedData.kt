/*
 * Renders a radio group as a single container with the default slot inside, either as an element
 * or as a native view. It keeps no values of its own, so neither path reads reactive state. The
 * container is flattened only when _flatten is 1.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.createNativeViewSlot

class UniRadioGroupComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    override fun get_filename(): String = "uni_modules/uni-form/components/radio-group/radio-group.uvue"
    /**
     * Builds the view tagged "radio-group", sets the insertion state on it, creates the default
     * slot and returns the view.
     */
    override fun _renderKotlinElement(): Any? {
        val __p = _page
        val __v = __elementVueReactivity
        val e1 = `elementFactory`(__p, { it.`createViewElement`(if(_flatten == 0 || _flatten != 1) false
        else true).also { it.`setCustomTagName`("radio-group") } }, true)
        val el = e1()
        `setElementInsertionState`(el, null)
        `createElementSlot`(__p, "default", null)
        return el
    }
    /**
     * Creates the default slot after building the view, and returns the single view from n1.
     */
    override fun _renderNativeView(): Any {
        val __p = _page
        val __v = __nativeViewVueReactivity
        val n1 = `nativeViewFactory`(__p, { arrayOf(it.`createNativeView`(if(_flatten == 0 || _flatten != 1) false
        else true)) }, true)
        val n = n1()
        val c1 = n[0]
        `createNativeViewSlot`(__p, "default", null)
        return c1
    }
}
