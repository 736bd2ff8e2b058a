/*
 * Holds the per-runtime state of the vapor renderer: the active effect scope, the current
 * component instance and slot owner, the once-slot switch, and a queue of post-flush jobs.
 * queuePostFlushCb marks a job QUEUED and appends it to postJobs, so a job already waiting is not
 * added twice. flushPostFlushCbs drains that queue and runs each job that is not disposed. The set
 * and replace methods return the value they overwrite, so callers can restore it afterwards.
 * renderEffect and normalizeSource are what rendering code uses to create tracked effects and to
 * turn a v-for source into an array.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.shared.isNumber
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.infinity
import io.dcloud.uts.inv
import io.dcloud.uts.minus
import io.dcloud.uts.or
import io.dcloud.uts.plus
import io.dcloud.uts.shr
import kotlin.properties.Delegates

open class Vue(dev: Boolean = false) {
    open var __DEV__: Boolean by Delegates.notNull()
    open lateinit var reactivity: VueReactivity
    open var activeEffectScope: EffectScope? = null
    open var currentInstance: VaporComponentInstance? = null
    open var currentSlotOwner: VaporComponentInstance? = null
    open var inOnceSlot = false
    /**
     * Non-null only while flushPostFlushCbs is draining; jobs flushed during that time are
     * appended here instead of starting a second loop.
     */
    open var activePostJobs: UTSArray<SchedulerJob>? = null
    /**
     * Index of the next job to run in activePostJobs; reset to 0 when a flush ends.
     */
    open var postFlushIndex: Number = 0
    open var postJobs: UTSArray<SchedulerJob> = UTSArray<SchedulerJob>()

    /**
     * Binary search over [start, end) that returns the first index whose job order is greater than
     * order, so equal orders go after the existing ones; for orders [1,3,3,5] and order 3 it
     * returns 3.
     */
    open fun findInsertionIndex(order: Number, queue: UTSArray<SchedulerJob>, start: Number, end: Number): Number {
        var start = start
        var end = end
        while (start < end) {
            val middle = (start + end).shr(1)
            val middleJob = queue[middle]
            val middleJobId = middleJob.order
            if (middleJobId <= order) {
                start = middle + 1
            } else {
                end = middle
            }
        }
        return start
    }

    open fun flushPostFlushCbs() {
        if (postJobs.length == 0) {
            return
        }
        // A flush is already running: its loop rereads activePostJobs.length, so jobs pushed here
        // run in the same pass.
        if (activePostJobs != null) {
            activePostJobs!!.push(*postJobs.toTypedArray())
            postJobs.length = 0
            return
        }

        // Works on a copy and empties postJobs, so jobs queued while these run land in a fresh
        // postJobs.
        activePostJobs = postJobs.slice()
        postJobs.length = 0
        try {
        while (postFlushIndex < activePostJobs!!.length) {
            val job = activePostJobs!![postFlushIndex++]
            // A job that allows recursion loses QUEUED before it runs, so it can queue itself
            // again while running; any other job keeps QUEUED until after it runs, so such a
            // request is ignored.
            if (job.flags and SchedulerJobFlags.ALLOW_RECURSE !== 0) {
                job.flags = job.flags and SchedulerJobFlags.QUEUED.inv()
            }
            if (job.flags and SchedulerJobFlags.DISPOSED === 0) {
                job.invoke()
            }
            if (job.flags and SchedulerJobFlags.ALLOW_RECURSE === 0) {
                job.flags = job.flags and SchedulerJobFlags.QUEUED.inv()
            }
        }
        } finally {
            // Runs even if a job throws, so the next flush does not mistake itself for a nested
            // one.
            activePostJobs = null
            postFlushIndex = 0
        }
    }

    /**
     * Returns the previous owner so the caller can put it back.
     */
    open fun replaceCurrentSlotOwner(newOwner: VaporComponentInstance?): VaporComponentInstance? {
        val current = this.currentSlotOwner
        this.currentSlotOwner = newOwner
        return current
    }

    open fun onEffectCleanup(fn: () -> kotlin.Unit, failSilently: Boolean = false): kotlin.Unit {
        reactivity.onEffectCleanup(fn, failSilently)
    }

    open fun getCurrentGenericInstance(): VaporComponentInstance? {
        return this.currentInstance
    }

    open fun getScopeOwner(): VaporComponentInstance? {
        // A slot owner, when set, takes precedence over the current instance.
        return currentSlotOwner ?: currentInstance
    }

    open fun simpleSetCurrentInstance(instance: VaporComponentInstance?) {
        this.currentInstance = instance

    }

    open fun queuePostFlushCb(job: SchedulerJob) {
        // With order infinity the queueJobWorker check order < last order is never true, so the
        // job is always appended at the end.
        queueJobWorker(job, infinity, postJobs, postJobs.length, 0)
    }

    open fun queueJobWorker(
        job: SchedulerJob,
        order: Number,
        queue: UTSArray<SchedulerJob>,
        length: Number,
        flushIndex: Number,
    ): Boolean {
        // An already QUEUED job is left where it is and false is returned, which removes
        // duplicates.
        if (job.flags and SchedulerJobFlags.QUEUED === 0) {
            job.flags = job.flags or SchedulerJobFlags.QUEUED
            job.order = order
            // Checking flushIndex != length first keeps queue[length - 1] from being read on an
            // empty queue (length 0, flushIndex 0).
            if (flushIndex != length && order < queue[length - 1].order) {
                val index = findInsertionIndex(
                    order,
                    queue,
                    flushIndex,
                    length
                )
                queue.splice(index, 0, job)
            } else {
                queue.push(job)
            }
            return true
        }
        return false
    }

    open fun cleanupEffect(fn: () -> kotlin.Unit) {
        reactivity.cleanupEffect(fn)
    }

    open fun getCurrentScope(): EffectScope? {
        return activeEffectScope
    }

    /**
     * isArr and isDelegate are always false here. Any source other than UniSharedDataVFor or a
     * positive number gives an empty array.
     */
    open fun normalizeSource(source: Any?): ResolvedSource {
        var values: UTSArray<*> = UTSArray<Any?>()
        var isArr = false
        var isDelegate = false

        if (source is UniSharedData) {
            if (source is UniSharedDataVFor<*>) {
                // getDirty is called before the data is copied.
                source.getDirty(reactivity);
                values = UTSArray.fromNative(source.data.toList())
            }
        } else if (isNumber(source)) {
            // A number n becomes 1..n after truncation, e.g. 3 gives [1, 2, 3] and 2.7 gives [1,
            // 2]; zero or less gives an empty array.
            val count = (source as Number).toInt()
            if (count > 0) {
                values = UTSArray<Number>()
                for (i in 0..<count) {
                    values.push(i + 1)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        return ResolvedSource(values as UTSArray<Any>, isArr, isDelegate)
    }

    /**
     * The previous flag is restored in finally, so nested calls and exceptions leave it as it was.
     */
    open fun <T> withOnceSlot(fn: () -> T): T {
        val prev: Boolean = inOnceSlot
        try {
            inOnceSlot = true
            return fn()
        } finally {
            inOnceSlot = prev
        }
    }

    /**
     * The scope comes from reassignedScope, else the instance's own scope; the returned pair holds
     * the old instance and old scope for restoring.
     */
    open fun setCurrentInstance(instance: VaporComponentInstance?, reassignedScope: EffectScope? = null): Tuple2<VaporComponentInstance?, EffectScope?> {
        val scope = reassignedScope ?: instance?.scope
        val prev = Tuple2<VaporComponentInstance?, EffectScope?>(currentInstance, setCurrentScope(scope))
        simpleSetCurrentInstance(instance)
        return prev
    }

    open fun setCurrentScope(scope: EffectScope? = null): EffectScope? {
        val prev = this.activeEffectScope
        this.activeEffectScope = scope
        return prev
    }

    /**
     * With no active scope, the callback is not registered anywhere.
     */
    open fun onScopeDispose(fn: () -> kotlin.Unit, failSilently: Boolean = false) {
        if (this.activeEffectScope != null) {
            val scope = this.activeEffectScope!!
            scope.cleanups.push(fn)
            // cleanupsLength is kept in step with the cleanups array.
            scope.cleanupsLength++
        } else if (__DEV__) {
        }
    }

    open fun isTeleportDeferred(props: TeleportProps): Boolean {
        return props.defer
    }


    open fun isTeleportDisabled(props: TeleportProps): Boolean {
        return props.disabled
    }

    open fun renderEffect(fn: (Boolean) -> kotlin.Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.main, noLifecycle: Boolean = false) {
        // Inside a once slot, fn runs one time directly and no RenderEffect is created.
        if (inOnceSlot) {
            fn(true)
            return
        }
        val renderEffect: ReactiveEffect<Unit> = RenderEffect(this, reactivity, fn, jobType, runThread)
        // The effect is initialized with the scope active at the time of the call.
        renderEffect.initialize(activeEffectScope)
        if (noLifecycle) {
            // Replaced after initialize and before the first run, so the effect runs fn(true)
            // instead of its own body.
            renderEffect.fn = {
                fn(true)
            }
        }
        renderEffect.run()
    }

    init {
        this.__DEV__ = dev
        // Every Vue owns its own VueReactivity; __DEV__ is set here because its notNull delegate
        // throws if it is read before assignment.
        this.reactivity = VueReactivity()
        this.activeEffectScope = null
    }
}
