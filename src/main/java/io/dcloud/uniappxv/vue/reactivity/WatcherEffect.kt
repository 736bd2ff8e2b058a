/*
 * Builds a reactive effect that watches a ref, computed, reactive object, array of sources or
 * getter function, and calls a callback when the watched value changes. The init block picks a
 * getter for the source kind, wraps it in traverse when both a callback and a deep option are
 * given, and stores it with setFn. Each run reads the new value through super.run, records it as
 * oldValue, and calls cb only after the initial-run and change checks pass. Before the callback,
 * earlier cleanups run and this effect becomes the current watcher; the previous watcher is
 * restored afterwards.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uniappxv.vue.shared.__DEV__
import io.dcloud.uniappxv.vue.vapor.EffectFlags
import io.dcloud.uniappxv.vue.shared.callFunction
import io.dcloud.uniappxv.vue.shared.hasChanged
import io.dcloud.uniappxv.vue.shared.isArray
import io.dcloud.uniappxv.vue.shared.isFunction
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.infinity
import kotlin.properties.Delegates

open class WatcherEffect(reactivity: VueReactivity, source: Any, optionCb: Function<*>? = null, options: WatchOptions = WatchOptions()) : ReactiveEffect<Any>(reactivity)
{
    /**
     * When true, run skips the hasChanged comparison and every rerun reaches the callback.
     */
    open var forceTrigger: Boolean by Delegates.notNull()

    open var isMultiSource: Boolean by Delegates.notNull()

    /**
     * Value from the previous run; it starts as INITIAL_WATCHER_VALUE, or as one such marker per
     * source for multi-source watches.
     */
    open var oldValue: Any? = null

    open var cb: Function<*>? = null

    open var options: WatchOptions = WatchOptions()

    /**
     * Cleared on the first run; unless immediate is true, that run only records the value and does
     * not call cb.
     */
    open var initialRun: Boolean = true

    init
    {
        this.options = options
        val deep = options.deep
        val once = options.once
        var getter: () -> Any?
        var shallow = false
        var multiSource = false
        when(true) {
            isRef(source) -> 
                {
                    @Suppress("UNCHECKED_CAST")
                    if(source as? ComputedRef<Any> != null)
                    {
                        getter = { readComputed(source) }
                        shallow = isShallow(source as ComputedRef<Any>)
                    }
                    else
                    {
                        getter = { unwrapRef(source) }
                        shallow = isShallow(source as AnyRef)
                    }
                }
            // A reactive source sets shallow, so every rerun fires the callback without comparing
            // values.
            isReactive(source) -> 
                {
                    shallow = true
                    getter = { readReactive(source, deep) }
                }
            isArray(source) -> 
                {
                    multiSource = true
                    // Triggering is forced if any element is reactive or shallow, e.g. [plainRef,
                    // reactiveObj] gives true.
                    shallow = (source as UTSArray<Any?>).some { item: Any? -> 
                        isReactiveOrShallow(item)
                     }
                    getter = { readEach(source, deep) }
                }
            // With a callback the function is the getter itself; without one it is the effect
            // body, run through invokeGetter with this effect as the current watcher.
            isFunction(source) -> if(optionCb != null)
                {
                    getter = source as () -> Any?
                } else
                {
                    getter = { invokeGetter(this, reactivity, source) }
                }
            else -> getter = fun(): Any? {
                return null
            }
        }
        val isDeep = isRealDeep(deep)
        if(optionCb != null && isDeep)
        {
            val innerGetter = getter
            // deep == true traverses to infinite depth; a numeric deep is passed to traverse as
            // the depth limit.
            val depth = if(deep == true)
                {
                    infinity
                } else
                {
                    deep as Number
                }
            getter = fun(): Any? {
                return traverse(innerGetter(), depth)!!
            }
        }
        setFn(getter)
        this.forceTrigger = shallow
        this.isMultiSource = multiSource
        // With once, the callback is wrapped so the effect stops itself after the first callback
        // returns.
        this.cb = if(once == true && optionCb != null)
            {
                fun(value: Any?, oldValue: Any?, onCleanup: Function1<() -> Unit, Unit>): Unit
                {
                    callFunction(optionCb, _uA<Any?>(value, oldValue, onCleanup))
                    stop()
                }
            } else
            {
                optionCb
            }
        this.oldValue = INITIAL_WATCHER_VALUE
        // Multi-source watches compare per index, so oldValue needs one slot per source from the
        // start.
        if(isMultiSource)
        {
            this.oldValue = UTSArray<Any?>()
            for(i in 0 until (source as UTSArray<Any?>).length.toInt())
            {
                (this.oldValue as UTSArray<Any>).push(INITIAL_WATCHER_VALUE)
            }
        }
        if(__DEV__)
        {
            onTrack = options.onTrack
            onTrigger = options.onTrigger
        }
    }

    open fun boundCleanup(cleanupFn: (() -> Unit)? = null): Unit
    {
        // Null cleanups are ignored; others are appended at cleanupsLength in the order they are
        // registered.
        if(cleanupFn == null)
        {
            return
        }
        cleanups[cleanupsLength.toInt()] = cleanupFn
        cleanupsLength = cleanupsLength.inc()
    }

    override fun notifyChange()
    {
        // A custom _notify replaces the default; otherwise the effect reruns only if it is dirty
        // and not paused.
        if(this._notify != null)
        {
            this._notify!!()
        } else
        {
            if((this.flags and EffectFlags.PAUSED) == 0 && this.dirty)
            {
                this.run()
            }
        }
    }

    override fun run(): Any?
    {
        // 获取当前值 和 旧值
        val oldValue = this.oldValue
        // oldValue is overwritten with every result, even when cb is absent or the value is
        // unchanged.
        val value = super.run()
        // value需要赋值，结果不要做判断
        this.oldValue = value

        // 不存在 观察者回调，直接结束
        if(this.cb == null)
        {
            return null
        }

        val immediate = options.immediate
        val deep = options.deep

        if(this.initialRun && !(immediate == true))
        {
            this.initialRun = false
            return null
        }
        if(this.initialRun)
        {
            this.initialRun = false
        }

        if(!isRealDeep(deep) && !this.forceTrigger)
        {
            var changed = false
            if(this.isMultiSource)
            {
                // Values are compared per index, e.g. [1, 2] against [1, 3] counts as changed
                // because index 1 differs.
                changed = (value as UTSArray<Any?>).some { item: Any?, index: Number -> 
                    (hasChanged(item, (oldValue as UTSArray<Any?>)[index]))
                 }
            } else
            {
                changed = hasChanged(value, oldValue)
            }
            if(!changed)
            {
                return null
            }
        }

        // 每次都需要清理上一次的 cleanup
        cleanup(this)
        // 在设置回调时也需要知道上一个watcher
        val lastWatcher = this.reactivity.getCurrentWatcher()
        // The finally block restores the previous watcher even if cb throws.
        this.reactivity.setCurrentWatcher(this)
        try
        {
            var arg4oldValue = oldValue
            // The marker never reaches cb: a single source passes null as the old value, and a
            // multi-source first call passes an empty array.
            if(arg4oldValue == INITIAL_WATCHER_VALUE)
            {
                arg4oldValue = null
            } else if(this.isMultiSource)
            {
                arg4oldValue = if((arg4oldValue as UTSArray<Any?>)[0] == INITIAL_WATCHER_VALUE)
                    {
                        UTSArray<Any?>()
                    } else
                    {
                        arg4oldValue
                    }
            }

            val `this_` = this
            // cb receives value, old value and an onCleanup function that stores cleanups on this
            // effect through boundCleanup.
            callFunction(this.cb!!, _uA(value, arg4oldValue, fun(cleanupFn: () -> Unit){
                return `this_`.boundCleanup(cleanupFn)
            }
            ))
        }
        finally
        {
            this.reactivity.setCurrentWatcher(lastWatcher)
        }
        return null
    }
}

// Runs a plain getter function with the effect registered as the current watcher.
private fun invokeGetter(that: WatcherEffect, reactivity: VueReactivity, source: Any): Any?
{
    // Cleanups registered by the previous run are executed through cleanupEffect before the getter
    // runs again.
    if(that.cleanupsLength > 0)
    {
        that.reactivity.cleanupEffect(fun(): Unit
        {
            cleanup(that)
        })
    }
    val last = reactivity.getCurrentWatcher()
    reactivity.setCurrentWatcher(that)
    try
    {
        return callFunction(source, UTSArray<Any?>())
    }
    finally
    {
        reactivity.setCurrentWatcher(last)
    }
}

@Suppress("UNCHECKED_CAST")
private fun readComputed(source: Any): Any?
{
    return (source as ComputedRef<Any>).getValue()
}

private fun unwrapRef(source: Any): Any?
{
    return (source as AnyRef).get__any_value()
}

private fun readReactive(source: Any?, deep: Any?): Any?
{
    return (reactiveGetter(source, deep) as Any?)
}

private fun readEach(source: Any?, deep: Any?): Any?
{
    return (source as UTSArray<Any?>).map(fun(node: Any?): Any?
    {
        return readSource(deep, node)
    })
}

@Suppress("UNCHECKED_CAST")
private fun readSource(deep: Any?, source: Any?): Any?
{
    // Refs are unwrapped, reactive objects go through reactiveGetter, functions are called, and
    // anything else yields null.
    if(isRef(source))
    {
        return (source as AnyRef).get__any_value()
    } else if(isReactive(source))
    {
        return (reactiveGetter(source, deep) as Any?)
    } else if(isFunction(source))
    {
        return (source as () -> Any?)()
    }
    return null
}

private fun isReactiveOrShallow(obj: Any?): Boolean
{
    return isReactive(obj) || isShallow(obj)
}
