/*
 * Pairs a slot with its wrapped counterpart. Both are required by the constructor and assigned in
 * init, so the notNull delegates are always set once construction ends.
 */
package io.dcloud.uniappxv.vue.vapor

import kotlin.properties.Delegates

class SlotWrapperCacheItem<UniNodeType> constructor(
    slot: VaporSlotClass<UniNodeType>,
    wrapped: VaporSlotClass<UniNodeType>
) {
	var slot: VaporSlotClass<UniNodeType> by Delegates.notNull()
	var wrapped: VaporSlotClass<UniNodeType> by Delegates.notNull()

	init {
		this.slot = slot
		this.wrapped = wrapped
	}
}
