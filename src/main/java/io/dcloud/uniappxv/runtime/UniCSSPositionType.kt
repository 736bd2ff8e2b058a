/*
 * Maps CSS position between codes 0 to 4 and the keywords relative, absolute, fixed, sticky and
 * static, and turns unknown input in either direction into Relative.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSPositionType {
  const val Relative = 0
  const val Absolute = 1
  const val Fixed = 2
  const val Sticky = 3
  const val Static = 4


  /**
   * Ints 0 to 4 return themselves and any other Int gives Relative, so from(9) is 0. Strings match
   * case-insensitively, so "FIXED" gives 2, and null or any other type gives Relative.
   */
  fun from(value: Any?): Int {
    return when (value) {
      is Int -> {
        when (value.toInt()) {
          Relative -> Relative // relative
          Absolute -> Absolute // absolute
          Fixed -> Fixed // fixed
          Sticky -> Sticky // sticky
          Static -> Static // static
          in 0..<5 -> value.toInt()
          else -> Relative
        }
      }

      is String -> {
        when (value.lowercase(Locale.ROOT)) {
          "relative" -> Relative
          "absolute" -> Absolute
          "fixed" -> Fixed
          "sticky" -> Sticky
          "static" -> Static
          else -> Relative
        }
      }

      else -> Relative
    }
  }

  fun toName(value: Int?): String {
    return when (value) {
      Relative -> "relative"
      Absolute -> "absolute"
      Fixed -> "fixed"
      Sticky -> "sticky"
      Static -> "static"
      else -> "relative"
    }
  }
}
