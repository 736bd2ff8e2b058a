package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uts.UTSObject

open class WritableComputedOptions<T>(get: () -> T, set: (value: T) -> Unit) : UTSObject()
{
    open var get: () -> T

    open var set: (value: T) -> Unit

    init
    {
        this.get = get
        this.set = set
    }
}
