/*
 * Maps text-align between codes 0 to 3 and left, right, center and justify, and turns anything
 * unrecognised in either direction into Left or "left".
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSTextAlign {
  const val Left = 0

  const val Right = 1

  const val Center = 2

  const val Justify = 3

  /**
   * Strings are lowercased with the root locale, so "Center" gives 2. An Int such as -1 or 4 gives
   * Left (0).
   */
  fun from(value: Any?): Int {
    return when (value) {
      is Int -> {
        when (value.toInt()) {
          0 -> Left // left
          1 -> Right // right
          2 -> Center // center
          3 -> Justify // justify
          in 0..<4 -> value.toInt()
          else -> Left
        }
      }

      is String -> {
        when (value.lowercase(Locale.ROOT)) {
          "left" -> Left
          "right" -> Right
          "center" -> Center
          "justify" -> Justify
          else -> Left
        }
      }

      else -> Left
    }
  }

  fun toName(value: Int?): String {
    return when (value) {
      Left -> "left"
      Right -> "right"
      Center -> "center"
      Justify -> "justify"
      else -> "left"
    }
  }
}
