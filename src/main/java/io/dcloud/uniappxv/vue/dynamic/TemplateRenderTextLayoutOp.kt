/*
 * Holds one text-layout operation: its kind plus optional setter id, property id, value-type id
 * and value.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderTextLayoutOp(
        val kind: TemplateRenderTextLayoutOpKind,
        val setterId: Int? = null,
        val propertyId: Int? = null,
        val valueTypeId: Int? = null,
        val value: Any? = null,
)
