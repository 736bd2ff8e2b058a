/*
 * A VaporFragment over UniNativeBaseView nodes that links to neighbouring blocks through prev,
 * next and prevAnchor.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniNativeBaseView

open class BaseForBlock__1: VaporFragment<UniNativeBaseView> {
    constructor(nodes: Any?): super(nodes);
    open var prev: BaseForBlock__1? = null;

    open var next: BaseForBlock__1? = null;

    open var prevAnchor: BaseForBlock__1? = null;
}
