package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uniappxv.vue.shared.hasChanged
import io.dcloud.uniappxv.vue.vapor.EffectFlags
import io.dcloud.uniappxv.vue.vapor.ReactiveFlags
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.or
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/** The key under which iteration (length, order) of a reactive array is tracked. */
private const val ITERATE_KEY = "__iterate"

/** A dependency: the (target, key) pair that effects read. */
private class Dep : ReactiveNode {
    override var deps: Link? = null
    override var depsTail: Link? = null
    override var subs: Link? = null
    override var subsTail: Link? = null
    override var flags: Number = ReactiveFlags.Mutable
}

/** A target held weakly and compared by identity (arrays compare by content). */
private class TargetRef(target: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(target, queue) {
    private val hash = System.identityHashCode(target)
    override fun hashCode() = hash
    override fun equals(other: Any?) = other === this || (other is TargetRef && other.get().let { it != null && it === get() })
}

/** The reactivity of one renderer: which effect is tracking, the deps of each target, and triggering. */
class VueReactivity {
    var activeSub: ReactiveNode? = null
    private var currentWatcher: ReactiveEffect<*>? = null
    private val queue = ReferenceQueue<Any>()
    private val targets = HashMap<TargetRef, HashMap<String, Dep>>()

    /** Makes [sub] the tracking node; answers the one before. */
    fun setActiveSub(sub: ReactiveNode? = null): ReactiveNode? {
        val prev = activeSub
        activeSub = sub
        return prev
    }

    fun getCurrentWatcher(): ReactiveEffect<*>? = currentWatcher

    fun setCurrentWatcher(watcher: ReactiveEffect<*>?) {
        currentWatcher = watcher
    }

    @Synchronized
    private fun depOf(target: Any, key: String, create: Boolean): Dep? {
        while (true) {
            targets.remove(queue.poll() ?: break)
        }
        val probe = TargetRef(target, ReferenceQueue())
        val deps = targets[probe] ?: if (create) HashMap<String, Dep>().also { targets[TargetRef(target, queue)] = it } else return null
        return deps[key] ?: if (create) Dep().also { deps[key] = it } else null
    }

    /** The active effect now depends on [key] of [target]. */
    fun track(target: Any, type: String, key: String) {
        val sub = activeSub ?: return
        val dep = depOf(target, key, true)!!
        link(dep, sub)
        (sub as? ReactiveEffect<*>)?.onTrack?.invoke(DebuggerEvent(sub, target, type, key))
    }

    /** The effects that depend on [key] of [target], marked dirty and added to [out], not run. */
    fun queueJobs(out: UTSArray<ReactiveNode>, target: Any, type: String, key: String) {
        var link = depOf(target, key, false)?.subs
        while (link != null) {
            val sub = link.sub
            if ((sub.flags and EffectFlags.STOP) == 0) {
                sub.flags = sub.flags or ReactiveFlags.Dirty
                if (!out.contains(sub)) {
                    out.push(sub)
                }
                (sub as? ReactiveEffect<*>)?.onTrigger?.invoke(DebuggerEvent(sub, target, type, key))
            }
            link = link.nextSub
        }
    }

    /** Runs (or schedules) the effects that depend on [key] of [target]. */
    fun trigger(target: Any, type: String, key: String) {
        val effects = UTSArray<ReactiveNode>()
        queueJobs(effects, target, type, key)
        if (key != ITERATE_KEY) {
            queueJobs(effects, target, type, ITERATE_KEY)
        }
        for (sub in effects) {
            if ((sub.flags and ReactiveFlags.RecursedCheck) != 0 && (sub.flags and EffectFlags.ALLOW_RECURSE) == 0) {
                continue
            }
            (sub as? ReactiveEffect<*>)?.notifyChange()
        }
    }

    /** Track-get: the read of [key] of a reactive [target], whose value is [value]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> _tRG(target: Any, key: Any, value: T, isReadonly: Boolean, isShallow: Boolean): T {
        if (!isReadonly) {
            track(target, TrackOpTypes.GET, key.toString())
        }
        return value
    }

    /** Trigger-set: [key] of a reactive [target] changed from [oldValue] to [newValue]. */
    fun _tRS(target: Any, key: Any, oldValue: Any?, newValue: Any?) {
        if (hasChanged(newValue, oldValue)) {
            trigger(target, TriggerOpTypes.SET, key.toString())
        }
    }

    fun trackReactiveIterate(target: Any, isReadonly: Boolean) {
        if (!isReadonly) {
            track(target, TrackOpTypes.ITERATE, ITERATE_KEY)
        }
    }

    /** Registers [fn] to run before the active effect runs again or stops. */
    fun onEffectCleanup(fn: () -> Unit, failSilently: Boolean = false) {
        val sub = activeSub
        if (sub is CleanEffect) {
            sub.cleanups[sub.cleanupsLength.toInt()] = fn
            sub.cleanupsLength = sub.cleanupsLength.toInt() + 1
        }
    }

    /** Runs [fn] with no effect tracking. */
    fun cleanupEffect(fn: () -> Unit) {
        val prevSub = setActiveSub()
        try {
            fn()
        } finally {
            activeSub = prevSub
        }
    }
}
