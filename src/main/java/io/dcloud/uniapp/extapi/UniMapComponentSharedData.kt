/*
 * Renders the map component as a custom native element named "Map" that holds one plain view
 * element as a container. The native-view path instead creates a plain native view paired with a
 * custom native view. After the element is built, the element path passes it to childElement.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniMapComponentSharedData: UniSharedDataComponent {
	constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): super(scope, options)
	override fun get_filename(): String = "uni_modules/uni-map-tencent/components/map/map.uvue"
	override fun `_renderKotlinElement`(): Any {
		val page = _page
		__elementVueReactivity
		val map = elementFactory(page, { _page: UniPage ->
			val _self = _page.createCustomNativeElement("Map", _flatten == 1)
			val container = `_page`.createNativeViewElement()
			// The container is attached inside the factory lambda, so each element this lambda
			// produces already has it as a child.
			_self.appendChild(container)
			_self
		}, true)()
		childElement(map)
		return map
	}
	override fun `_renderNativeView`(): Any {
		val page = _page
		__nativeViewVueReactivity
		val viewAndContainer = nativeViewFactory(page, { _page: UniPage -> arrayOf<UniNativeBaseView>(_page.createNativeView(_flatten == 1), _page.createNativeCustomView()) }, true)()
		// Index 0 is the plain view; the custom view at index 1 is created but not returned here.
		return viewAndContainer[0]
	}
}
