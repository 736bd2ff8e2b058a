/*
 * Bit flags 1, 2 and 4 each use a separate bit, so they can be combined in one value.
 */
package io.dcloud.uniappxv.vue.vapor

class VaporSlotFlags {
	companion object {
		var NO_SLOTTED: Number = 1
		var ONCE: Number = 2
		var SLOT_ROOT: Number = 4
	}
}
