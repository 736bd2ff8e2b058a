/*
 * Pairs a getter and a setter for a writable computed value, both required at construction.
 */
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSObject

open class WritableComputedOptions<T>(get: () -> T, set: (value: T) -> Unit) : UTSObject()
{
    open var get: () -> T = get

    open var set: (value: T) -> Unit = set

    init
    {
        this.get = get
        this.set = set
    }
}
