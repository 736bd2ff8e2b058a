/*
 * Transition property value that names exactly one property by id.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransitionPropertySingleValue(

    val propertyId: Int,
) : DynamicStyleTransitionPropertyValue
