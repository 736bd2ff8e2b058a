package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentLinkedQueue

data class InsetsDispatcher(val queue: ConcurrentLinkedQueue<*>, var modified: Boolean = false) {
    override fun toString(): String = "Queue(queue=$queue, modify=$modified)"
}
