/*
 * Carries a backdrop filter's radius as a single unit value.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleBackdropFilterValue(val radius: DynamicStyleUnitValue)
