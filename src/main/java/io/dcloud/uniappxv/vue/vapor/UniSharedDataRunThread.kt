/*
 * Two numeric codes, 0 for main and 1 for DOM, that select a run thread.
 */
package io.dcloud.uniappxv.vue.vapor

class UniSharedDataRunThread {
	companion object {
		val main: Number = 0
		val DOM: Number = 1
	}
}
