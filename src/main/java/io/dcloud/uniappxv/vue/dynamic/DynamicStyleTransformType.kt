/*
 * Int codes that name each kind of transform function, such as matrix, rotate, scale, skew and
 * translate. The values run without gaps from MATRIX at 0x0 to TRANSLATE3_D at 0x14. Each of the
 * 21 codes is distinct, so any Int outside 0..20 matches no constant here.
 */
package io.dcloud.uniappxv.vue.dynamic

public object DynamicStyleTransformType {
    public const val MATRIX: Int = 0x0
    public const val MATRIX3_D: Int = 0x1
    public const val PERSPECTIVE: Int = 0x2
    public const val ROTATE: Int = 0x3
    public const val ROTATE_X: Int = 0x4
    public const val ROTATE_Y: Int = 0x5
    public const val ROTATE_Z: Int = 0x6
    public const val ROTATE3_D: Int = 0x7
    public const val SCALE: Int = 0x8
    public const val SCALE_X: Int = 0x9
    public const val SCALE_Y: Int = 0xa
    public const val SCALE_Z: Int = 0xb
    public const val SCALE3_D: Int = 0xc
    public const val SKEW: Int = 0xd
    public const val SKEW_X: Int = 0xe
    public const val SKEW_Y: Int = 0xf
    public const val TRANSLATE: Int = 0x10
    public const val TRANSLATE_X: Int = 0x11
    public const val TRANSLATE_Y: Int = 0x12
    public const val TRANSLATE_Z: Int = 0x13
    public const val TRANSLATE3_D: Int = 0x14
}
