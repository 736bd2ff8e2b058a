/*
 * A list-rendering block that adds an effect scope, item, key and index refs, and a key on top of
 * BaseForBlock. All are assigned from constructor arguments.
 */
package io.dcloud.uniappxv.vue.vapor

open class ForBlock(
    nodes: Any?,
    scope2: EffectScope?,
    itemRef2: Any?,
    keyRef2: Any?,
    indexRef2: Number?,
    key2: Any?
) : BaseForBlock(nodes) {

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
