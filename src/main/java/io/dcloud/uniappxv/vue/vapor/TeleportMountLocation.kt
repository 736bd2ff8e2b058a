/*
 * Numeric codes 0, 1 and 2 for where teleport content is mounted, with 0 meaning none.
 */
package io.dcloud.uniappxv.vue.vapor

class TeleportMountLocation {
	companion object {
		var none: Number = 0
		var main: Number = 1
		var target: Number = 2
	}
}
