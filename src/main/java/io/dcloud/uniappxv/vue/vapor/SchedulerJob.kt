/*
 * Wraps a no-argument callback with numeric flags and an order value, so the job can be run like a
 * function.
 */
package io.dcloud.uniappxv.vue.vapor

import kotlin.properties.Delegates

class SchedulerJob constructor(fn: () -> Unit) {
	var fn: () -> Unit by Delegates.notNull()
	var flags: Number = 0
	var order: Number = 0.0

	init {
		this.fn = fn
	}

    /**
     * Calling job() runs the stored fn directly.
     */
    operator fun invoke() {
        return fn()
    }
}
