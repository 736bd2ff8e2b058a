/*
 * Bit flags 1, 2 and 4 each use a separate bit, so they can be combined in one value.
 */
package io.dcloud.uniappxv.vue.vapor

class SchedulerJobFlags {
	companion object {
		var QUEUED: Number = 1
		var ALLOW_RECURSE: Number = 2
		var DISPOSED: Number = 4
	}
}
