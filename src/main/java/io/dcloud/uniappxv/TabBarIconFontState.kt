/*
 * Holds the icon-font text, size and colors of a tab bar item, each with a selected-state variant.
 */
package io.dcloud.uniappxv

data class TabBarIconFontState(
  val text: String,
  val selectedText: String?,
  val fontSizeDp: Float?,
  val color: String?,
  val selectedColor: String?
)
