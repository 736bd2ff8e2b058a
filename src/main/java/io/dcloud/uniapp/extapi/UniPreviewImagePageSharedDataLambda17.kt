/*
 * Wraps five captured values as a no-argument function; invoking it forwards them, in constructor
 * order, to UniPreviewImagePageSharedData.renderNativeViewLambda36 and returns that result
 * unchanged.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniPreviewImagePageSharedDataLambda17(val `$function0`: Function0<Any?>, val `$page`: UniPage, val `$data`: UniPreviewImagePageSharedData, val `$reactivity`: VueReactivity, val `$function2`: Function0<Any?>): Function0<Any?> {
	
	override fun  invoke(): Any? {
		return io.dcloud.uniapp.extapi.UniPreviewImagePageSharedData.renderNativeViewLambda36(`$function0`, `$page`, `$data`, `$reactivity`, `$function2`)
	}
	
}
