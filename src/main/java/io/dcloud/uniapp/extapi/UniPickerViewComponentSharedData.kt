/*
 * Backs a picker-view that has no reactive fields and only renders a single container for its
 * default slot. _renderKotlinElement builds one view element tagged picker-view, makes it the
 * insertion target and creates the default slot in it. _renderNativeView builds one native view
 * and creates the default slot. Both paths flatten the container only when get_flatten() returns
 * 1.
 */
package io.dcloud.uniapp.extapi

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

@Suppress("INAPPLICABLE_JVM_NAME")
class UniPickerViewComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options)
{
	
	private val _filename = "uni_modules/uni-form/components/picker-view/picker-view.uvue"
	override fun get_filename(): String? {
		return _filename
	}
	
	override fun _renderKotlinElement(): Any? {
		val page = get_page()
		get__elementVueReactivity()
		val elementFactory0 = elementFactory(page, { page: UniPage ->
			val elementOf0 = page.createViewElement(get_flatten() != 0 && get_flatten() == 1)
			elementOf0.setCustomTagName("picker-view")
			elementOf0
		}, true)
		val uniViewElement0 = elementFactory0()
		// Must come before createElementSlot so the slot's children land in this element.
		setElementInsertionState(uniViewElement0, null)
		createElementSlot(page, "default", null)
		return uniViewElement0
	}
	
	override fun _renderNativeView(): Any? {
		val page = get_page()
		get__nativeViewVueReactivity()
		val nativeViewFactory0 = nativeViewFactory(page, { page: UniPage ->
			arrayOf(page.createNativeView(get_flatten() != 0 && get_flatten() == 1))
		}, true)
		val nativeViewFactory0Result = nativeViewFactory0()
		// The factory creates exactly one view, so index 0 is the whole tree and the returned
		// root.
		val uniViewOf0 = nativeViewFactory0Result[0]
		createNativeViewSlot(page, "default", null)
		return uniViewOf0
	}

}
