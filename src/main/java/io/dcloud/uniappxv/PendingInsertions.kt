package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// Children (by node id) whose native views still wait to be inserted into the parent's native view.
class PendingInsertions {
    val pendingChildren = ConcurrentHashMap<Int, UniElement>()
    val retryCounts = ConcurrentHashMap<Int, Int>()
    val inFlight = ConcurrentHashMap<Int, Boolean>()
    val drainScheduled = AtomicBoolean(false)
}
