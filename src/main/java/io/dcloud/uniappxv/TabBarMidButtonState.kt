/*
 * Immutable style values for the tab bar's middle button.
 */
package io.dcloud.uniappxv

data class TabBarMidButtonState(
  val widthDp: Float,
  val heightDp: Float,
  val text: String,
  val iconPath: String?,
  val iconWidthDp: Float,
  val backgroundImage: String?,
  val iconFont: TabBarIconFontState?
)
