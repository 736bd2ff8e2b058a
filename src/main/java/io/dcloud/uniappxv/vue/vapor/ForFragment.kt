/*
 * A VaporFragment whose trackSlotBoundary flag comes from its constructor and defaults to false.
 */
package io.dcloud.uniappxv.vue.vapor

open class ForFragment<UniNodeType>(nodes: Any, trackSlotBoundary: Boolean = false) :
    VaporFragment<UniNodeType>(nodes) {
    init {
        this.trackSlotBoundary = trackSlotBoundary
    }
}
