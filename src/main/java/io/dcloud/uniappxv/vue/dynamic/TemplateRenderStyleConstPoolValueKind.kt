/*
 * Integer tags for the kinds of value held in a style constant pool. They run from null and
 * booleans through strings, numbers, enums, colours and units to compound values such as
 * transforms, shadows, background images, transitions, borders and backdrop filters. The codes are
 * contiguous from 0 to 17.
 */
package io.dcloud.uniappxv.vue.dynamic

object TemplateRenderStyleConstPoolValueKind {
    const val NULL_VALUE: Int = 0
    const val FALSE_VALUE: Int = 1
    const val TRUE_VALUE: Int = 2
    const val STRING_VALUE: Int = 3
    const val NUMBER_VALUE: Int = 4
    const val ENUM_VALUE: Int = 5
    const val COLOR_VALUE: Int = 6
    const val UNIT_VALUE: Int = 7
    const val TRANSFORM_VALUE: Int = 8
    const val TRANSFORM_ORIGIN_VALUE: Int = 9
    const val TEXT_SHADOW_VALUE: Int = 10
    const val BOX_SHADOW_VALUE: Int = 11
    const val BACKGROUND_IMAGE_VALUE: Int = 12
    const val TRANSITION_PROPERTY_VALUE: Int = 13
    const val TRANSITION_TIMING_FUNCTION_VALUE: Int = 14
    const val BORDER_STYLES_VALUE: Int = 15
    const val BORDER_COLORS_VALUE: Int = 16
    const val BACKDROP_FILTER_VALUE: Int = 17
}
