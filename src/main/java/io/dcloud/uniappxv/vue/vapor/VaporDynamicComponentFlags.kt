/*
 * Bit flags 1, 2 and 4 each use a separate bit, so they can be combined.
 */
package io.dcloud.uniappxv.vue.vapor

class VaporDynamicComponentFlags {
	companion object {
		var SINGLE_ROOT: Number = 1
		var ONCE: Number = 2
		var SLOT_ROOT: Number = 4
	}
}
