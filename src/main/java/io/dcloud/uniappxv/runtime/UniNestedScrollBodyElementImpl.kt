/*
 * Nested scroll body element that is flagged as a virtual node when constructed, and that ignores
 * every style property applied to it.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl

class UniNestedScrollBodyElementImpl : UniElementImpl(), UniNestedScrollBodyElement {
    init {
        isVirtualNode = true;
    }

    override fun applyStyleProperty(key: Int, value: Any?, syncToC: Boolean) {}
}
