/*
 * A ForBlock__1 that passes the type value to ForBlock__1 and also keeps it in its own type field.
 */
package io.dcloud.uniappxv.vue.vapor

open class RecycleForBlock__1(
    nodes: Any?,
    scope2: EffectScope?,
    itemRef2: Any?,
    keyRef2: Any?,
    indexRef2: Number?,
    renderKey2: Any?,
    type: Any?

) : ForBlock__1(nodes, scope2, itemRef2, keyRef2, indexRef2, renderKey2,type) {
    open var type: Any? = null

    init {
        this.type = type
    }
}
