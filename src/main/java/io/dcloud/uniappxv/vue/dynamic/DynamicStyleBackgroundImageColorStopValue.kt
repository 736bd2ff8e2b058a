/*
 * One background-image color stop: an integer color and an optional length.
 */
package io.dcloud.uniappxv.vue.dynamic

data class DynamicStyleBackgroundImageColorStopValue(
    val color: Int,
    val length: Float?,
)
