/*
 * Like MoveOper, but the block it holds is a BaseForBlock__1.
 */
package io.dcloud.uniappxv.vue.vapor

open class MoveOper__1 (index2: Number,block2: BaseForBlock__1): BaseOper(index2){
    open lateinit var block: BaseForBlock__1;
    init {

        this.block = block2;
    }
}
