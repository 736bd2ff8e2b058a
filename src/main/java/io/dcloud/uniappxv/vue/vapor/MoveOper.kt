/*
 * Pairs the index held by BaseOper with the BaseForBlock to move.
 */
package io.dcloud.uniappxv.vue.vapor

open class MoveOper(index2: Number, block2: BaseForBlock) : BaseOper(index2) {
    open lateinit var block: BaseForBlock
    init {

        this.block = block2;
    }

}
