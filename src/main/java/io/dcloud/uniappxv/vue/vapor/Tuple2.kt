/*
 * Mutable generic pair, left open so Tuple3 can extend it with a third element.
 */
package io.dcloud.uniappxv.vue.vapor

open class Tuple2<T1, T2>(
    public var first: T1,
    public var second: T2
)
