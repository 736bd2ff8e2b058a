/*
 * Blur backdrop filter holding its radius; type returns UniCSSBackdropFilterType.Blur.
 */
package io.dcloud.uniappxv.runtime

data class UniCSSBackdropFilterBlur(
    val radius: UniCSSUnitValue
) : UniCSSBackdropFilter {
    override val type: Int
        get() = UniCSSBackdropFilterType.Blur
}
