/*
 * Holds a function that produces an array of dynamic slots, plus a nullable cache field of the
 * same array type that starts as null.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uts.UTSArray

open class DynamicSlotSourceClass<UniNodeType>(fn2: () -> UTSArray<DynamicSlot<UniNodeType>>) {
    open lateinit var fn: () -> UTSArray<DynamicSlot<UniNodeType>>

    open var cache: UTSArray<DynamicSlot<UniNodeType>>? = null

    init {
        this.fn = fn2
    }
}
