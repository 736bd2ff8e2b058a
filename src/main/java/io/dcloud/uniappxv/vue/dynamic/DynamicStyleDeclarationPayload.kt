/*
 * Carries one style declaration: a numeric property id, an important flag and an untyped value.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleDeclarationPayload(
    val propertyId: Int,
    val important: Boolean = false,
    val customPropertyName: String? = null,
    val valueTypeId: Int = -1,
    val value: Any?,
)
