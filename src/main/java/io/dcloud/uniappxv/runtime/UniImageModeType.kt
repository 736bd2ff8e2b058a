/*
 * Maps image mode values between the integer codes 0 to 13 and their string names in both
 * directions: from accepts an Int or a String, and toName turns a code back into its string form.
 * Any input it cannot match falls back to ScaleToFill.
 */
package io.dcloud.uniappxv.runtime

object UniImageModeType {
    const val ScaleToFill = 0
    const val AspectFit = 1
    const val AspectFill = 2
    const val WidthFix = 3
    const val HeightFix = 4
    const val Top = 5
    const val Bottom = 6
    const val Center = 7
    const val Left = 8
    const val Right = 9
    const val TopLeft = 10
    const val TopRight = 11
    const val BottomLeft = 12
    const val BottomRight = 13
    /**
     * Only Int and String are matched, so a Long or Double code yields ScaleToFill. String
     * matching is case-sensitive, and "scaleToFill" itself arrives through the else branch, so
     * from("Center") gives 0.
     */
    fun from(value: Any?): Int {
        return when (value) {
            is Int -> if (value in 0..13) value else ScaleToFill
            is String -> when (value) {
                "aspectFit" -> AspectFit
                "aspectFill" -> AspectFill
                "widthFix" -> WidthFix
                "heightFix" -> HeightFix
                "top" -> Top
                "bottom" -> Bottom
                "center" -> Center
                "left" -> Left
                "right" -> Right
                "top left" -> TopLeft
                "top right" -> TopRight
                "bottom left" -> BottomLeft
                "bottom right" -> BottomRight
                else -> ScaleToFill
            }
            else -> ScaleToFill
        }
    }
    fun toName(value: Int?): String {
        return when (value) {
            AspectFit -> "aspectFit"
            AspectFill -> "aspectFill"
            WidthFix -> "widthFix"
            HeightFix -> "heightFix"
            Top -> "top"
            Bottom -> "bottom"
            Center -> "center"
            Left -> "left"
            Right -> "right"
            TopLeft -> "top left"
            TopRight -> "top right"
            BottomLeft -> "bottom left"
            BottomRight -> "bottom right"
            else -> "scaleToFill"
        }
    }
}
