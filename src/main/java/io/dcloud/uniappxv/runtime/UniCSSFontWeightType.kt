/*
 * Maps font-weight between integer codes 0 to 3 and the keywords normal, bold, lighter and bolder,
 * in both directions.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSFontWeightType {
  const val Normal = 0

  const val Bold = 1

  const val Lighter = 2

  const val Bolder: Int = 3

  /**
   * Any Int comes back unchanged, so from(7) gives 7, which toName then renders as "normal". A
   * String is matched case-insensitively, then parsed as a number, and otherwise gives Normal.
   */
  fun from(value: Any?): Int {
    return when (value) {
      is Int -> {
        when (value.toInt()) {
          Normal -> Normal // normal
          Bold -> Bold // bold
          Lighter -> Lighter // lighter
          Bolder -> Bolder // bolder
          in 0..<4 -> value.toInt()
          else -> value.toInt()
        }
      }

      is String -> {
        when (value.lowercase(Locale.ROOT)) {
          "normal" -> Normal
          "bold" -> Bold
          "lighter" -> Lighter
          "bolder" -> Bolder
          else -> value.toIntOrNull() ?: Normal
        }
      }

      else -> Normal
    }
  }

  fun toName(value: Int?): String {
    return when (value) {
      Normal -> "normal"
      Bold -> "bold"
      Lighter -> "lighter"
      Bolder -> "bolder"
      else -> "normal"
    }
  }
}
