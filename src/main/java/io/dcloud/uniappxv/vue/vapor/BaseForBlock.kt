/*
 * A VaporFragment over UniElement nodes that links to neighbouring blocks through prev, next and
 * prevAnchor.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement

open class BaseForBlock: VaporFragment<UniElement> {
    constructor(nodes: Any?): super(nodes);
    open var prev: BaseForBlock? = null;

    open var next: BaseForBlock? = null;

    open var prevAnchor: BaseForBlock? = null;
}
