/*
 * Holds three fixed numeric codes, 0, 1 and 2, that mark the kind of a render-effect scheduler
 * job.
 */
package io.dcloud.uniappxv.vue.vapor

class RenderEffectSchedulerJobType {
	companion object {
		val RENDER_EFFECT: Number = 0
		val V_IF: Number = 1
		val V_FOR: Number = 2
	}
}
