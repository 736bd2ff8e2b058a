/*
 * Bit flags for v-for rendering, each a distinct power of two, so several can be combined with
 * bitwise or.
 */
package io.dcloud.uniappxv.vue.vapor

open class VaporVForFlags {
	companion object {
		var FAST_REMOVE: Number = 1;
		var IS_COMPONENT: Number = 1 shl 1;
		var ONCE: Number = 1 shl 2;
		var IS_SINGLE_NODE: Number = 1 shl 3;

		var IS_FRAGMENT: Number = 1 shl 4;
		var SLOT_ROOT: Number = 1 shl 5;
	}
}
