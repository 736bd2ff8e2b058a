/*
 * Backdrop filter that applies nothing; type returns UniCSSBackdropFilterType.None.
 */
package io.dcloud.uniappxv.runtime

class UniCSSBackdropFilterNone : UniCSSBackdropFilter {
    override val type: Int
        get() = UniCSSBackdropFilterType.None
}
