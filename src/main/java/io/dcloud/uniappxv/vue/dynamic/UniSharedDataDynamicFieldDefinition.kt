/*
 * Immutable value linking a field id to a flag group id and a bit within it.
 */
package io.dcloud.uniappxv.vue.dynamic

data class UniSharedDataDynamicFieldDefinition(
    val fieldId: Int,
    val flagGroupId: Int,
    val flagBit: Int,
)
