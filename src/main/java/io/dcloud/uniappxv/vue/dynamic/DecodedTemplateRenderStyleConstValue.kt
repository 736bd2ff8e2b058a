/*
 * Pairs a decoded style constant with its numeric value-type id.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class DecodedTemplateRenderStyleConstValue(
    val valueTypeId: Int,
    val value: Any?,
)
