/*
 * Holds the list of timing functions in one transition value.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransitionTimingFunctionsValue(
    val timingFunctions: List<DynamicStyleTransitionTimingFunction>,
)
