/*
 * Wraps a function that takes optional UniSharedData and returns any value.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

open class BlockFnClass<UniNodeType> {
    open lateinit var fn: (param: UniSharedData?) -> Any?;

    constructor(f: (param: UniSharedData?) -> Any?) {
        this.fn = f;
    }
}
