/*
 * Nested scroll header element flagged as a virtual node when constructed; unlike the body, it
 * keeps the inherited style handling.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl

class UniNestedScrollHeaderElementImpl : UniElementImpl(), UniNestedScrollHeaderElement {
    init {
        isVirtualNode = true;
    }
}
