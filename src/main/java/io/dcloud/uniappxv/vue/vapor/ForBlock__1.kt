/*
 * Holds the same per-item fields as ForBlock, an effect scope, item, key and index refs, and a
 * key, but builds on BaseForBlock__1, assigning each from its constructor arguments.
 */
package io.dcloud.uniappxv.vue.vapor

open class ForBlock__1(
    nodes: Any?,
    scope2: EffectScope?,
    itemRef2: Any?,
    keyRef2: Any?,
    indexRef2: Number?,
    key2: Any?,
    type: Any? = "0"
) : BaseForBlock__1(nodes) {

    open var scope: EffectScope? = null
    open var itemRef: Any? = null
    open var keyRef: Any? = null
    open var indexRef: Number? = null
    open var key: Any? = null
    init {
        this.scope = scope2
        this.itemRef = itemRef2
        this.keyRef = keyRef2
        this.indexRef = indexRef2
        this.key = key2

    }
}
