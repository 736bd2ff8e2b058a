/*
 * Adds a mutable third element and passes first and second up to Tuple2.
 */
package io.dcloud.uniappxv.vue.vapor

class Tuple3<T1, T2, T3>(
    first: T1,
    second: T2,
    var third: T3
) : Tuple2<T1, T2>(first, second)
