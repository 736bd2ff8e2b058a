package io.dcloud.uniappxv

import java.util.concurrent.atomic.AtomicBoolean

/** Whether a report request is on its way; a quitting app clears it. */
object PayloadEncoder {
    val requestInFlight = AtomicBoolean(false)
}
