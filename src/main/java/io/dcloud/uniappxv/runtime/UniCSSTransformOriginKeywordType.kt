/*
 * Integer codes for transform origin keywords: left, center, right, top and bottom, numbered 0 to
 * 4.
 */
package io.dcloud.uniappxv.runtime

object UniCSSTransformOriginKeywordType {
    const val Left = 0
    const val Center = 1
    const val Right = 2
    const val Top = 3
    const val Bottom = 4
}
