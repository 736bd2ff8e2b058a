/*
 * Renders the match-media component as a view whose only content is the default slot. On the
 * element path, the view gets the custom tag name "match-media" and becomes the insertion point
 * before the slot is created. The native-view path creates a plain native view and then the
 * default slot.
 */
package io.dcloud.uniapp.extapi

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

class UniMatchMediaComponentSharedData: UniSharedDataComponent {
	constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): super(scope, options)
	override fun get_filename(): String = "uni_modules/uni-match-media/components/match-media/match-media.uvue"
	override fun `_renderKotlinElement`(): Any {
		val page = _page
		__elementVueReactivity
		val root = elementFactory(page, { _page: UniPage ->
			val _self = _page.createViewElement(_flatten == 1)
			_self.setCustomTagName("match-media")
			_self
		}, true)()
		// This must come before createElementSlot, so that the slot is created while root is the
		// current insertion state.
		setElementInsertionState(root, null)
		createElementSlot(page, "default", null)
		return root
	}
	override fun `_renderNativeView`(): Any {
		val page = _page
		__nativeViewVueReactivity
		val root = nativeViewFactory(page, { _page: UniPage -> arrayOf<UniNativeBaseView>(_page.createNativeView(_flatten == 1)) }, true)()[0]
		// Created after the root view, in the same order as the element path.
		createNativeViewSlot(page, "default", null)
		return root
	}
}
