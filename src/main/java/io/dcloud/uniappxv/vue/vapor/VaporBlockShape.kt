/*
 * Numeric codes 0, 1 and 2 for an empty, single-root or multi-root block.
 */
package io.dcloud.uniappxv.vue.vapor

class VaporBlockShape {
	companion object {
		var EMPTY: Number = 0
		var SINGLE_ROOT: Number = 1
		var MULTI_ROOT: Number = 2
	}
}
