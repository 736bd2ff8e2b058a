/*
 * Carries a numeric index, which the constructor assigns before any read.
 */
package io.dcloud.uniappxv.vue.vapor

import kotlin.properties.Delegates

open class BaseOper {
    open var index: Number by Delegates.notNull();
    constructor(index: Number) {
        this.index = index;
    }
}
