/*
 * Bit masks for a node's flags, each constant a single distinct bit.
 */
package io.dcloud.uniappxv.vue.vapor

open class EffectFlags {
    companion object {
        var ALLOW_RECURSE: Number = 128
        var PAUSED: Number = 256
        var STOP: Number = 1024
    }
}
