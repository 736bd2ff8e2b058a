/*
 * Wraps the ordered list of transform items in one transform value.
 */
package io.dcloud.uniappxv.vue.dynamic

public data class DynamicStyleTransformValue(

    val items: List<DynamicStyleTransformItem>,
)
