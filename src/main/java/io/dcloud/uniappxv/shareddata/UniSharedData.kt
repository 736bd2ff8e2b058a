/*
 * Base class for shared data, which turns a write to a key into render jobs collected on its scope
 * page. _queueJobs always records this object in the scope's _sharedDataSet. It collects jobs only
 * after _setReady has been called. It asks both the element and the native-view reactivity systems
 * for effects triggered by a SET on the key, then sorts those effects by run thread into the
 * scope's two job lists.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.ReactiveNode
import io.dcloud.uniappxv.vue.reactivity.TriggerOpTypes
import io.dcloud.uniappxv.vue.vapor.RenderEffect
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread
import io.dcloud.uniappxv.vue.vueElementHandler
import io.dcloud.uniappxv.vue.vueNativeViewHandler
import io.dcloud.uts.UTSArray

abstract class UniSharedData {
    open var _scope: UniSharedDataPage? = null
    val _cacheProps = mutableMapOf<String, Any?>()
    var _ready = false
    @JvmField
    var _flag0 = 0
    open fun get_filename(): String? = null
    fun get_flag0(): Int = _flag0
    fun set_flag0(value: Int) {
        _flag0 = value
    }

    @JvmField
    var nativePtr: Long = 0L

    constructor()

    constructor(scope: UniSharedDataPage?) {
        _scope = scope
    }

    /**
     * This method does nothing here; subclasses supply any storage.
     */
    open fun _setData(key: String, value: Any?) {

    }

    fun _queueJobs(key: String){
        // Without a scope, nothing is recorded or queued.
        val scope = _scope ?: return
        scope._sharedDataSet.add(this)
        // Before the object is ready, only membership in _sharedDataSet is kept.
        if(!_ready){
            return;
        }
        // 收集 reactivity 队列中的 job,将 DOM 队列的 job 放入 _kotlinElementJobs ,并将 native view 及 main 队列的 job 放入 _nativeViewJobs
        val elementEffects = UTSArray<ReactiveNode>()
        val nativeViewEffects = UTSArray<ReactiveNode>()
        vueElementHandler.reactivity.queueJobs(
            elementEffects,
            this,
            TriggerOpTypes.SET,
            key
        )
        vueNativeViewHandler.reactivity.queueJobs(
            nativeViewEffects,
            this,
            TriggerOpTypes.SET,
            key
        )
        // Element nodes that are not RenderEffect, or that run on a thread other than DOM, are
        // skipped here.
        elementEffects.forEach { node ->
            val effect = node as? RenderEffect
            if (effect != null && effect.runThread == UniSharedDataRunThread.DOM) {
                scope._kotlinElementJobs.add(effect)
            }
        }
        // Every native-view node is added without any filtering.
        nativeViewEffects.forEach { node ->
            scope._nativeViewJobs.add(node as ReactiveEffect<Any>)
        }
        // Main-thread element effects go into _nativeViewJobs after the native-view effects, so
        // they come later in that list.
        elementEffects.forEach { node ->
            val effect = node as? RenderEffect
            if (effect != null && effect.runThread == UniSharedDataRunThread.main) {
                scope._nativeViewJobs.add(effect)
            }
        }
    }

    /**
     * Subclasses that override this method call super to keep _flag0 cleared.
     */
    open fun _resetFlags() {
        _flag0 = 0
    }

    fun _setReady(){
        _ready = true
    }
}
