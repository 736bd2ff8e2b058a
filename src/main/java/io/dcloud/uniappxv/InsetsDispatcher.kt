/*
 * Pairs a concurrent queue of insets listener entries with a mutable pending flag.
 */
package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentLinkedQueue

data class InsetsDispatcher(val listeners: ConcurrentLinkedQueue<InsetsListenerEntry>, var pending: Boolean = false) {
    override fun toString(): String = "Queue(queue=$listeners, modify=$pending)"
}
