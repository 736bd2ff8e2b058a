/*
 * Tracks one owner token: whether terminal invocation drops it, and whether it still holds a
 * reference.
 */
package io.dcloud.uniappxv.json_bridge.compat

import java.util.concurrent.atomic.AtomicBoolean

internal data class RetainedOwnerRecord(
    val releaseOnTerminal: Boolean,
    val active: AtomicBoolean = AtomicBoolean(true),
)
