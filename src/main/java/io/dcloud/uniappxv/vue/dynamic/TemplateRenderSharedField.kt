/*
 * Holds one shared field's id, its owning class id, and its flag group and bit.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderSharedField(
    val fieldId: Int,
    val sharedDataClassId: Int,
    val flagGroup: Int,
    val flagBit: Long,
)
