/*
 * Defines the effect node of the reactivity graph. run makes it the active sub, so reads link deps
 * through track, and afterwards it drops any dep it no longer read. When a dep triggers,
 * VueReactivity marks the effect Dirty and calls notifyChange, which either schedules through
 * _notify or reruns. pause and resume defer reruns. stop unlinks the effect and runs its cleanups,
 * after which run calls fn without tracking.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uniappxv.vue.vapor.EffectFlags
import io.dcloud.uniappxv.vue.vapor.EffectScope
import io.dcloud.uniappxv.vue.vapor.ReactiveFlags
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.inv
import io.dcloud.uts.or

/** An effect: runs [fn], tracking what it reads, and runs it again when one of those changes. */
open class ReactiveEffect<T>(open val reactivity: VueReactivity) : ReactiveNode, CleanEffect {
    override var deps: Link? = null
    override var depsTail: Link? = null
    override var subs: Link? = null
    override var subsTail: Link? = null
    override var flags: Number = ReactiveFlags.Watching
    override var cleanups: UTSArray<() -> Unit> = UTSArray()
    override var cleanupsLength: Number = 0

    var fn: () -> T? = { null }
        @JvmName("fn") set

    /** Set to schedule the effect instead of running it when what it read changes. */
    open var _notify: (() -> Unit)? = null
    open var onTrack: ((event: DebuggerEvent) -> Unit)? = null
    open var onTrigger: ((event: DebuggerEvent) -> Unit)? = null

    open val dirty: Boolean
        get() = (flags and ReactiveFlags.Dirty) != 0

    open fun setFn(fn: () -> T?) {
        this.fn = fn
    }

    open fun initialize(scope: EffectScope?) {
        if (scope != null) {
            link(this, scope)
        }
    }

    open fun run(): T? {
        if ((flags and EffectFlags.STOP) != 0) {
            return fn()
        }
        cleanup(this)
        val prevSub = reactivity.setActiveSub(this)
        // Re-tracking starts at the head of the list. link keeps an existing edge that is read
        // again in the same order, so unchanged reads reuse their links.
        depsTail = null
        // Clears Dirty and Pending and sets RecursedCheck, so trigger skips this effect while it
        // runs unless ALLOW_RECURSE is set.
        flags = (flags and (ReactiveFlags.Dirty or ReactiveFlags.Pending).inv()) or ReactiveFlags.RecursedCheck
        try {
            return fn()
        } finally {
            reactivity.activeSub = prevSub
            // Every link after depsTail was not read this run, so it is unlinked. Example: with
            // deps a and b, a rerun that reads only a leaves depsTail at a, and b is removed.
            var dep = if (depsTail != null) depsTail!!.nextDep else deps
            while (dep != null) {
                dep = unlink(dep, this)
            }
            flags = flags and ReactiveFlags.RecursedCheck.inv()
        }
    }

    /** What a change of a dep does: the scheduler if one is set, else run again unless paused. */
    open fun notifyChange() {
        val notify = _notify
        if (notify != null) {
            notify()
        } else if ((flags and EffectFlags.PAUSED) == 0 && dirty) {
            run()
        }
    }

    open fun pause() {
        flags = flags or EffectFlags.PAUSED
    }

    open fun resume() {
        if ((flags and EffectFlags.PAUSED) != 0) {
            flags = flags and EffectFlags.PAUSED.inv()
            // A change that came in while paused left Dirty set, so it is applied here.
            notifyChange()
        }
    }

    open fun stop() {
        if ((flags and EffectFlags.STOP) != 0) {
            return
        }
        flags = EffectFlags.STOP
        var dep = deps
        while (dep != null) {
            dep = unlink(dep, this)
        }
        val sub = subs
        if (sub != null) {
            unlink(sub)
        }
        cleanup(this)
    }
}
