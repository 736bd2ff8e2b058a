package io.dcloud.uniappxv.bridge

class BridgeScheduleJSTimerRunnableClosure(
    val timerId: Long,
    val repeating: Boolean,
    val ownerId: Int,
    val callbackId: Int,
    val delayMillis: Long,
) : Runnable {
    override fun run() {
        // A timer that was cleared or replaced no longer maps to this runnable.
        if (Bridge.jsTimerRunnables[timerId] !== this) return
        // One-shot timers unregister before the callback, so the callback already sees the id
        // gone.
        if (!repeating) {
            Bridge.jsTimerRunnables.remove(timerId, this)
        }

        Bridge.onJSTimerFired(ownerId, callbackId)

        // Re-post only if the callback left this runnable registered.
        if (repeating && Bridge.jsTimerRunnables[timerId] === this) {
            Bridge.mainHandler.postDelayed(this, delayMillis)
        }
    }
}
