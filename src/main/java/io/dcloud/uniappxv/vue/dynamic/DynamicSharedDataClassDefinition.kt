/*
 * Describes a shared data class by id, kind, field count and flag-group count.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicSharedDataClassDefinition(
    val sharedDataClassId: Int,
    val classKind: Int,
    val fieldCount: Long,
    val flagGroupCount: Int,
)
