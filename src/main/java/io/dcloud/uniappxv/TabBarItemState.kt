/*
 * Mutable state of one tab bar item: page, label, icons, icon font, visibility and badge.
 */
package io.dcloud.uniappxv

internal data class TabBarItemState(
  var pagePath: String?,
  var text: String,
  var iconPath: String?,
  var selectedIconPath: String?,
  var iconFont: TabBarIconFontState?,
  var visible: Boolean,
  var badge: Marker,
)
