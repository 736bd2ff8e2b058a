/*
 * Describes a mount step at an index: the resolved source, a three-part item and an optional key.
 */
package io.dcloud.uniappxv.vue.vapor

import kotlin.properties.Delegates

open class MountOper(
    index2: Number,
    source2: ResolvedSource,
    item2: Tuple3<Any?, Any?, Number?>,
    key: Any? = null
) : BaseOper(index2) {
    /**
     * With Delegates.notNull, reading before assignment throws; init assigns it immediately.
     */
    open var source: ResolvedSource by Delegates.notNull()
    open var item: Tuple3<Any?, Any?, Number?> by Delegates.notNull()
    open var key: Any? = null

    init {
        this.source = source2
        this.item = item2
        this.key = key
    }
}
