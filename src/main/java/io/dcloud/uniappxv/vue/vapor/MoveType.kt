/*
 * Numeric codes 0, 1 and 2 for enter, leave and reorder moves.
 */
package io.dcloud.uniappxv.vue.vapor

open class MoveType (){
    companion object{
        var ENTER: Number = 0
        var LEAVE: Number = 1
        var REORDER: Number = 2
    }
}
