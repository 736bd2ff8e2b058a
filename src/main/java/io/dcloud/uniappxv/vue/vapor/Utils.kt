/*
 * Turns a zero- or one-argument function into a one-argument function and rejects anything else.
 */
package io.dcloud.uniappxv.vue.vapor

@Suppress("UNCHECKED_CAST")
fun <T, R> toFn1(fn: Any?): (T) -> R {
    if (fn is Function0<*>) {
        // The wrapper ignores its argument and calls the zero-argument function.
        return { (fn as () -> R)() }
    }
    if (fn is Function1<*, *>) {
        return fn as (T) -> R
    }
    // Null, or any other value, throws with its runtime class name, or "null".
    throw IllegalArgumentException(
        "toFn1 expects Function0 or Function1, but got " +
        (fn?.javaClass?.name ?: "null")
    )
}
