/*
 * Zero-argument callable that passes its stored fields to VueNativeView.updateNamedSlot and
 * returns that call's result.
 */
package io.dcloud.uniappxv.vue.vapor

class VueNativeViewLambda21(
	val view: VueNativeView,
	val slots: RawSlots<*>?,
	val name: String?,
	val fragment: VueNativeViewDynamicFragment,
	val function: (Any?) -> Any?,
	val blockFn: BlockFnClass?
) : () -> Any? {
	override fun invoke(): Any? {
		return VueNativeView.updateNamedSlot(view, slots, name, fragment, function, blockFn)
	}

}
