/*
 * Pairs a slot name with its function, which is wrapped in a VaporSlotClass when constructed.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

open class DynamicSlot<UniNodeType> {
    open lateinit var name: String;

    open lateinit var fn: VaporSlotClass<UniNodeType>;
    constructor(name: String, fn: (args: UniSharedData?) -> Any?){
        this.name = name;
        this.fn = VaporSlotClass<UniNodeType>(fn);
    }
}
