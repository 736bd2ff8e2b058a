/*
 * Builds the loading component in two forms: a custom native element tagged "loading" for the
 * element path, and one custom native view for the native-view path. Both are created through
 * factories bound to the current page.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniLoadingComponentSharedData: UniSharedDataComponent {
	constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): super(scope, options)
	override fun get_filename(): String = "uni_modules/uni-loading/components/loading/loading.uvue"
	override fun `_renderKotlinElement`(): Any {
		val page = _page
		__elementVueReactivity
		return elementFactory(page, { _page: UniPage -> _page.createCustomNativeElement("loading", _flatten == 1) }, true)()
	}
	override fun `_renderNativeView`(): Any {
		val page = _page
		__nativeViewVueReactivity
		// The factory returns a one-element array, so index 0 is the only view it creates.
		return nativeViewFactory(page, { _page: UniPage -> arrayOf<UniNativeBaseView>(_page.createNativeCustomView()) }, true)()[0]
	}
}
