/*
 * Packs v-if settings into one number: the low four bits hold a block shape and bits 4 to 7 are
 * flags.
 */
package io.dcloud.uniappxv.vue.vapor

class VaporIfFlags {
	companion object {
		var BLOCK_SHAPE: Number = 15 // 0b1111
		var ONCE: Number = 16 // 1 << 4
		var TRUE_NO_SCOPE: Number = 32 // 1 << 5
		var FALSE_NO_SCOPE: Number = 64 // 1 << 6
		var SLOT_ROOT: Number = 128 // 1 << 7
		/**
		 * Shifts a value above the flag bits. For example, 3 shl 8 is 768, which keeps it clear of
		 * bits 0 to 7.
		 */
		var INDEX_SHIFT: Number = 8
	}
}
