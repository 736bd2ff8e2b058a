/*
 * Integer codes for text decoration thickness modes, with Auto as 0 and FromFont as 1.
 */
package io.dcloud.uniappxv.runtime

object UniCSSTextDecorationThicknessType {
    const val Auto = 0
    const val FromFont = 1
}
