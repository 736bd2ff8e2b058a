/*
 * Callable that holds the arguments for VueNativeView.updateFallbackComponent and passes them on
 * along with its one argument cast to Boolean, which throws if that argument is null or not a
 * Boolean.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniPage

class VueNativeViewLambda14(
	val function: () -> Any?,
	val fragment: VueNativeViewDynamicFragment,
	val view: VueNativeView,
	val page: UniPage,
	val value: Any?,
	val slots: RawSlots<*>?,
	val flag: Boolean,
	val secondFlag: Boolean
) : (Any?) -> Any? {
	override fun invoke(p1: Any?): Any? {
		return VueNativeView.updateFallbackComponent(function, fragment, view, page, value, slots, flag, secondFlag, p1 as Boolean)
	}

}
