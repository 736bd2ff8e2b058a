/*
 * A ForBlock that also stores a type value; the render key argument becomes the ForBlock key.
 */
package io.dcloud.uniappxv.vue.vapor

open class RecycleForBlock(
    nodes: Any?,
    scope2: EffectScope?,
    itemRef2: Any?,
    keyRef2: Any?,
    indexRef2: Number?,
    renderKey2: Any?,
    type: Any?

) : ForBlock(nodes, scope2, itemRef2, keyRef2, indexRef2, renderKey2) {
    open var type: Any? = null

    init {
        this.type = type
    }
}
