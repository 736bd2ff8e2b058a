/*
 * Renders the navigator component as either a text or a view, each tagged "navigator" and holding
 * the default slot. The Boolean `a` drives the choice. `_setData` writes `a` from shared data,
 * queues jobs for it and sets bit 0 of `_flag0`. Both render methods read `a` through get_a, so
 * the condition is tracked reactively. Both variant factories are built up front and are invoked
 * only inside the branch lambdas.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.__elementVueReactivity
import io.dcloud.uniappxv.vue.__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.setElementInsertionState

class UniNavigatorComponentSharedData: UniSharedDataComponent {
	constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): super(scope, options)
	override fun get_filename(): String = "uni_modules/uni-navigator/components/navigator/navigator.uvue"
	/**
	 * Stays false until `_setData` receives the key "a".
	 */
	var a: Boolean = false
	// Reads `a` and registers it as a reactive dependency.
	fun get_a(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "a")
		return a
	}
	override fun `_setData`(key: String, value: Any?) {
		when (key) {
			"a" -> {
				// The cast throws if the value is null or not a Boolean; any other key falls
				// through the when and is ignored.
				a = value as Boolean
				_queueJobs("a")
				// The bitwise or sets bit 0 and keeps the other bits, e.g. a `_flag0` of 4 becomes
				// 5.
				_flag0 = _flag0 or 1
			}
		}
	}
	override fun `_renderKotlinElement`(): Any? {
		val _ctx = this
		val page = _page
		val reactivity = __elementVueReactivity
		val textFactory = elementFactory(page, { _page: UniPage ->
			val _self = _page.createTextElement(_flatten == 1)
			_self.setCustomTagName("navigator")
			_self
		}, true)
		val viewFactory = elementFactory(page, { _page: UniPage ->
			val _self = _page.createViewElement(_flatten == 1)
			_self.setCustomTagName("navigator")
			_self
		}, true)
		// The condition calls get_a instead of reading `a` directly, so reactivity records the
		// read; the second lambda builds the text variant and the third the view variant.
		return createElementIf(page, { _ctx.get_a(reactivity) }, { -> textFactory().also { root ->
			setElementInsertionState(root, null)
			createElementSlot(page, "default", null)
		} }, { viewFactory().also { root ->
			setElementInsertionState(root, null)
			createElementSlot(page, "default", null)
		} })
	}
	override fun `_renderNativeView`(): Any? {
		val _ctx = this
		val page = _page
		val reactivity = __nativeViewVueReactivity
		val textFactory = nativeViewFactory(page, { _page: UniPage -> arrayOf<UniNativeBaseView>(_page.createNativeTextView(_flatten == 1)) }, true)
		val viewFactory = nativeViewFactory(page, { _page: UniPage -> arrayOf<UniNativeBaseView>(_page.createNativeView(_flatten == 1)) }, true)
		// Same branch layout as the element path, with the default slot created after each root
		// native view.
		return createNativeViewIf(page, { _ctx.get_a(reactivity) }, { -> val root = textFactory()[0]
			createNativeViewSlot(page, "default", null)
			root }, { val root = viewFactory()[0]
			createNativeViewSlot(page, "default", null)
			root })
	}
}
