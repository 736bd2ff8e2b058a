/*
 * Groups reactive effects and child scopes so they can be paused, resumed or stopped together. A
 * scope attaches to its Vue instance's active scope through initialize. While run executes a
 * function, this scope is the instance's activeEffectScope. Children sit on the deps link list.
 * Pause and resume walk that list recursively. Stop clears it through reset and then unlinks this
 * scope from its parent through subs.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.cleanup
import io.dcloud.uniappxv.vue.reactivity.link
import io.dcloud.uniappxv.vue.reactivity.unlink
import io.dcloud.uts.and
import io.dcloud.uts.inv
import io.dcloud.uts.or

open class EffectScope(vueInstance: Vue) : CleanupReactiveNode() {

    private val vue: Vue;

    init {
        this.vue = vueInstance;
    }


    /**
     * The scope counts as active until the STOP bit is set; having only PAUSED set still counts as
     * active.
     */
    open fun active(): Boolean {
        return (this.flags!! and EffectFlags.STOP) == 0;
    }


    /**
     * Unless detached, links this scope to the Vue instance's current active scope; with no active
     * scope, nothing is linked.
     */
    open fun initialize(detached: Boolean = false) {
        if (!detached) {
            val activeEffectScope = this.vue.activeEffectScope;
            if (activeEffectScope != null) {
                link(this, activeEffectScope);
            }
        }
    }

    /**
     * The previous active scope is saved and put back in finally, so nested runs unwind correctly
     * and an exception from fn does not leave this scope active.
     */
    open fun <T> run(fn: () -> T): T {
        val activeEffectScope = this.vue.activeEffectScope;
        try {
            this.vue.activeEffectScope = this;
            return fn();
        } finally {
            this.vue.activeEffectScope = activeEffectScope;
        }

    }


    /**
     * Setting PAUSED first makes repeated calls do nothing. Children are paused inside run, so
     * this scope is active meanwhile. Each nextDep is captured before its child is paused.
     */
    open fun pause() {
        if ((this.flags!! and EffectFlags.PAUSED) == 0) {
            this.flags = this.flags!! or EffectFlags.PAUSED;
            this.run {
                var dep = this.deps;
                while (dep != null) {
                    val depNextDep = dep.nextDep;
                    val depDep = dep.dep;
                    // Only EffectScope and ReactiveEffect children are paused; links to anything
                    // else are skipped.
                    if (depDep is EffectScope) {
                        (depDep as EffectScope).pause()
                    } else if (depDep is ReactiveEffect<*>) {
                        (depDep as ReactiveEffect<*>).pause();
                    }
                    dep = depNextDep;
                }
            }
        }

    }

    /**
     * Mirrors pause. An inverted mask clears only the PAUSED bit and keeps the rest. Calling this
     * when the scope is not paused does nothing.
     */
    open fun resume() {
        if ((this.flags!! and EffectFlags.PAUSED) != 0) {
            this.flags = this.flags!! and (EffectFlags.PAUSED.inv());
            this.run {
                var dep = this.deps;
                while (dep != null) {
                    val depNextDep = dep.nextDep;
                    val depDep = dep.dep;
                    if (depDep is EffectScope) {
                        (depDep as EffectScope).resume()
                    } else if (depDep is ReactiveEffect<*>) {
                        (depDep as ReactiveEffect<*>).resume();
                    }
                    dep = depNextDep;
                }
            }
        }

    }

    /**
     * Runs once; after STOP is set, active() is false and later calls return at once.
     */
    open fun stop() {
        if (this.active()) {
            // Assigns STOP outright instead of OR-ing it in, so PAUSED and any other bits are
            // cleared too.
            this.flags = EffectFlags.STOP;
            this.reset();
            // Detaches this scope from its parent, if it has one.
            if (this.subs != null) {
                unlink(this.subs!!);
            }
        }

    }

    /**
     * Stops every child scope and effect, moving past each by its saved nextDep, then calls
     * cleanup on this scope.
     */
    open fun reset() {
        var dep = this.deps;
        while (dep != null) {
            val depNextDep = dep.nextDep;
            val depDep = dep.dep;
            if (depDep is EffectScope) {
                depDep.stop();
                dep = depNextDep;
                continue;
            }
            if (depDep is ReactiveEffect<*>) {
                (depDep as ReactiveEffect<*>).stop();
                dep = depNextDep;
                continue;
            }
            // Any other dependency is unlinked; unlink returns the link to visit next, so the loop
            // continues from there.
            dep = unlink(dep, this);
        }
        cleanup(this);
    }
}
