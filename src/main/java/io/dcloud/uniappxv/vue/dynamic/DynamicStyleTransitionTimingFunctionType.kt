/*
 * Int codes for timing-function kinds, declared out of numeric order; the values run from EASE at
 * 0x0 to CUBIC_BEZIER at 0x5.
 */
package io.dcloud.uniappxv.vue.dynamic

public object DynamicStyleTransitionTimingFunctionType {
    public const val CUBIC_BEZIER: Int = 0x5
    public const val EASE: Int = 0x0
    public const val EASE_IN: Int = 0x1
    public const val EASE_IN_OUT: Int = 0x3
    public const val EASE_OUT: Int = 0x2
    public const val LINEAR: Int = 0x4
}
