/*
 * A string-keyed map of slots that also records an optional owner and a per-name cache of slot
 * wrappers.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uts.Map

open class RawSlots<UniNodeType> : Map<String, Any?>() {
    open var owner: VaporComponentInstance? = null
    open var hasOwner: Boolean = false;
    open var wrappersCache: Map<String, SlotWrapperCacheItem<UniNodeType>> = Map();

}
