/*
 * Describes one shared-data class: name, id, field and flag-group counts, and fields.
 */
package io.dcloud.uniappxv.vue.dynamic

@Suppress("UNUSED")
data class UniDynamicSharedDataClassDefinition(val sharedDataClassName: String, val sharedDataClassId: Int, val fieldCount: Int, val flagGroupCount: Int, val fields: List<UniSharedDataDynamicFieldDefinition>)
