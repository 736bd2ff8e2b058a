/*
 * Wraps a render callback in a ReactiveEffect that carries a job type and a run thread number.
 * When the effect runs, it sets the Vue instance's current instance to the component captured at
 * construction and its scope to the first subscriber, if any. It then calls the callback with the
 * first-run flag and restores the pair that setCurrentInstance returned. Without a Vue instance,
 * the callback runs with no instance switching.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import kotlin.properties.Delegates

open class RenderEffect(
    vueInstance: Vue?,
    reactivity: VueReactivity,
    renderFn2: (Boolean) -> Unit,
    jobType2: Number,
    runThread2: Number
) : ReactiveEffect<Unit>(reactivity) {

    open lateinit var jobType: Number
    open lateinit var runThread: Number
    private var renderFn: (Boolean) -> Unit by Delegates.notNull()
    /**
     * True until the first run finishes, and passed to renderFn on every run.
     */
    private var firstRun: Boolean = true
    private val vue: Vue?
    private val instance: VaporComponentInstance?
    init {
        this.renderFn = renderFn2;
        this.jobType = jobType2;
        this.runThread = runThread2;
        this.vue = vueInstance;
        // Captured once, at construction; later changes to currentInstance do not affect this
        // effect.
        this.instance = vueInstance?.currentInstance;

        this.setFn({
            val v = this.instance;

            val scope: EffectScope?;
            val subs = this.subs;
            if (subs != null) {
                val sub = subs!!.sub;
                // The first subscriber is cast to EffectScope; if it is some other type, the cast
                // throws.
                scope = sub as EffectScope;
            } else {
                scope = null;
            }

            var tuple: Tuple2<VaporComponentInstance?, EffectScope?> = Tuple2(null, null)
            if (this.vue != null) {
                tuple = this.vue!!.setCurrentInstance(v, scope);
            }

            this.renderFn(this.firstRun);
            if (this.vue != null) {
                this.vue!!.setCurrentInstance(tuple.first, tuple.second);
            }
            this.firstRun = false;
        });
    }

}
