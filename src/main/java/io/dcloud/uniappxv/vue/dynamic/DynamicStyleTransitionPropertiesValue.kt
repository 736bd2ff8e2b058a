/*
 * Transition property value that lists several property ids in one IntArray.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransitionPropertiesValue(

    val propertyIds: IntArray,
) : DynamicStyleTransitionPropertyValue
