/*
 * Single-bit masks for a reactive node's state, combined with or and tested with and; None means
 * no bits are set.
 */
package io.dcloud.uniappxv.vue.vapor

open class ReactiveFlags {
    companion object {
        var None: Number = 0;  //0b00000
        var Mutable: Number = 1;  //0b00001
        var Watching: Number = 2; //0b00010
        var RecursedCheck: Number = 4; // 0b00100
        var Recursed: Number = 8; //0b01000
        var Dirty: Number = 16; //0b10000
        var Pending: Number = 32; //0b100000
    }
}
