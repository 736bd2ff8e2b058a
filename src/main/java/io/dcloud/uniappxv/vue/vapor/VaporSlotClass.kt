/*
 * A block function class for slot functions that take optional shared data.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

class VaporSlotClass<UniNodeType>(fn: (slotShared: UniSharedData?) -> Any?) : BlockFnClass<UniNodeType>(fn) {
}
