package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus

/** A reactive wrapper of a raw value (an array, a map): reads track and writes trigger through its reactivity. */
interface IUTSReactive<T> {
    var __v_raw: T
    var __v_isReadonly: Boolean
    var __v_isShallow: Boolean
    var __v_skip: Boolean
    fun __v_clone(isReadonly: Boolean, shallow: Boolean, skip: Boolean): IUTSReactive<T>
    fun toJSON(): Any? = __v_raw
    fun toLog(): Any? = __v_raw
    fun toLogV2Simple(): Any? = __v_raw
}

/** A ref: a box whose value is read through [get__any_value]. */
interface AnyRef {
    fun get__any_value(): Any?
}

/** A computed ref: its value, computed from what it reads. */
interface ComputedRef<T> : AnyRef {
    fun getValue(): T
    override fun get__any_value(): Any? = getValue()
}

/** What onTrack/onTrigger are told: which effect read or was triggered by which key of which target. */
class DebuggerEvent(val effect: ReactiveNode, val target: Any, val type: String, val key: Any?)

/** The old value a watcher has before its first run. */
val INITIAL_WATCHER_VALUE = Any()

fun isRef(value: Any?): Boolean = value is AnyRef

fun isReactive(value: Any?): Boolean = value is IUTSReactive<*>

fun isShallow(value: Any?): Boolean = value is IUTSReactive<*> && value.__v_isShallow

@Suppress("UNCHECKED_CAST")
fun <T> toRaw(observed: T): T = if (observed is IUTSReactive<*>) toRaw(observed.__v_raw as T) else observed

/** The raw value under a reactive wrapper (a reactive array answers its raw array). */
fun <T> toRaw(observed: IUTSReactive<T>): T = toRaw(observed.__v_raw)

fun readonlyWarning(target: Any, op: String, key: Any? = null) {
    console.warn("$op operation${if (key != null) " on key \"$key\"" else ""} failed: target is readonly.", target)
}

/** Whether a watch option `deep` asks for a deep watch (true, or a depth). */
fun isRealDeep(deep: Any?): Boolean = deep == true || (deep is Number && deep.toDouble() > 0)

/** The getter of a reactive watch source: read whole when deep, else one level. */
fun reactiveGetter(source: Any?, deep: Any?): Any? {
    if (deep == true) {
        return source
    }
    if (isShallow(source) || deep == false || (deep is Number && deep.toDouble() == 0.0)) {
        return traverse(source, 1)
    }
    return traverse(source, Double.POSITIVE_INFINITY)
}

/** Reads [value] [depth] levels down, so that a tracking effect depends on all of it. */
fun traverse(value: Any?, depth: Number = Double.POSITIVE_INFINITY, seen: MutableSet<Any> = HashSet()): Any? {
    if (depth <= 0 || value == null || value !is IUTSReactive<*> && value !is UTSArray<*> && value !is Map<*, *>) {
        return value
    }
    if (!seen.add(System.identityHashCode(value))) {
        return value
    }
    when (value) {
        is UTSArray<*> -> for (i in 0 until value.size) traverse(value[i], depth - 1, seen)
        is Map<*, *> -> value.forEach { v, _ -> traverse(v, depth - 1, seen) }
    }
    return value
}
