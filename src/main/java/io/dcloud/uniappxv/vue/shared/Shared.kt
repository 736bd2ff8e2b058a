package io.dcloud.uniappxv.vue.shared

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/** Whether the runtime's development checks and warnings are on. */
var __DEV__: Boolean = false

/** The symbols registered by key (`Symbol.for`). */
val map = Map<String, UTSSymbol>()

fun isArray(value: Any?): Boolean = value is UTSArray<*>

fun isFunction(value: Any?): Boolean = value is Function<*>

fun isNumber(value: Any?): Boolean = value is Number

/** Object.is: the same value, NaN equal to itself, numbers by value. */
fun isSame(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> a.toDouble().equals(b.toDouble())
    a is String || a is Boolean -> a == b
    else -> a === b
}

/** Whether a value changed (Vue's `!Object.is`). */
fun hasChanged(value: Any?, oldValue: Any?): Boolean = !isSame(value, oldValue)

/** Calls a function of any arity with the leading [args] it takes. */
@Suppress("UNCHECKED_CAST")
fun callFunction(fn: Any, args: UTSArray<Any?>): Any? {
    val a = { i: Int -> if (i < args.size) args[i] else null }
    return when (fn) {
        is Function0<*> -> fn()
        is Function1<*, *> -> (fn as (Any?) -> Any?)(a(0))
        is Function2<*, *, *> -> (fn as (Any?, Any?) -> Any?)(a(0), a(1))
        is Function3<*, *, *, *> -> (fn as (Any?, Any?, Any?) -> Any?)(a(0), a(1), a(2))
        else -> throw IllegalArgumentException("not a function of up to 3 arguments: $fn")
    }
}

/** The JSON.stringify replacer of toDisplayString: maps as objects of their entries, symbols as their text. */
fun replacer(key: Any, value: Any?): Any? = when (value) {
    is Map<*, *> -> UTSJSONObject().also { o -> value.forEach { v, k -> o[k.toString()] = v } }
    is UTSSymbol -> value.toString()
    else -> value
}
