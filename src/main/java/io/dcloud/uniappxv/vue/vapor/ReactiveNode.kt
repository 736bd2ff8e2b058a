/*
 * A concrete reactive node whose dependency and subscriber link lists start empty and whose flags
 * start at None.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.vue.reactivity.Link

open class ReactiveNode : io.dcloud.uniappxv.vue.reactivity.ReactiveNode {

    override var deps: Link? = null
    override var depsTail: Link? = null
    override var subs: Link? = null
    override var subsTail: Link? = null
    override var flags: Number = ReactiveFlags.None



    /**
     * Does nothing in this class; subclasses may override it.
     */
    open fun _notify() {

    }
}
