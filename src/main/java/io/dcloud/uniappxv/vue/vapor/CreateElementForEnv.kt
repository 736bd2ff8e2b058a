/*
 * Mutable state for a pass over UniElement blocks; it starts unmounted, and newBlocks must be
 * assigned before it is read.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement

open class CreateElementForEnv {
    open var isMounted: Boolean = false;

    open var parent: UniElement? = null;

    open var parentAnchor: UniElement? = null;

    open var currentKey: Any? = null;

    open lateinit var newBlocks: BlockVector<UniElement>;

    open var oldBlocks: BlockVector<UniElement> = BlockVector<UniElement>();
}
