/*
 * Maps text-decoration-line between codes 0 to 3 and none, underline, overline and line-through,
 * and treats unknown input as None.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

object UniCSSTextDecorationLineType {
  const val None = 0

  const val Underline = 1

  const val Overline = 2

  const val LineThrough = 3

  /**
   * Ints outside 0 to 3 give None, and so do strings matching no keyword. from("Line-Through") is
   * 3, but from("linethrough") is 0.
   */
  fun from(value: Any?): Int {
    return when (value) {
      is Int -> {
        when (value.toInt()) {
          None -> None // none
          Underline -> Underline // underline
          Overline -> Overline // overline
          LineThrough -> LineThrough // line-through
          in 0..<4 -> value.toInt()
          else -> None
        }
      }

      is String -> {
        when (value.lowercase(Locale.ROOT)) {
          "none" -> None
          "underline" -> Underline
          "overline" -> Overline
          "line-through" -> LineThrough
          else -> None
        }
      }

      else -> None
    }
  }

  /**
   * Returns the same keywords that from accepts, so from(toInnerName(x)) is x for 0 to 3.
   */
  fun toInnerName(value: Int?): String {
    return when (value) {
      None -> "none"
      Underline -> "underline"
      Overline -> "overline"
      LineThrough -> "line-through"
      else -> "none"
    }
  }
}
