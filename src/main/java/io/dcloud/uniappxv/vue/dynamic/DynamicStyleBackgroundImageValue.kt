/*
 * Pairs an integer direction code with a list of color stops.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleBackgroundImageValue(
    val direction: Int,
    val colorStops: List<DynamicStyleBackgroundImageColorStopValue>,
)
