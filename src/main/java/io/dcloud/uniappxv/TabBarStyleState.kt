/*
 * Holds mutable tab bar style values: colors, background, border, dp and sp sizes, red dot color,
 * a fixed icon font source and an optional mid button.
 */
package io.dcloud.uniappxv

internal data class TabBarStyleState(
    var color: String,
    var selectedColor: String,
    var backgroundColor: String,
    var backgroundImage: String?,
    var backgroundRepeat: String,
    var borderColor: String,
    var heightDp: Float,
    var fontSizeSp: Float,
    var iconWidthDp: Float,
    var spacingDp: Float,
    var redDotColor: String,
    val iconFontSrc: String?,
    var midButton: TabBarMidButtonState?
)
