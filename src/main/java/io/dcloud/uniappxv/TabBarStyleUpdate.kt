/*
 * Holds a tab bar style update as nullable colors, image settings and float sizes, plus a
 * midButtonPresent flag beside the nullable midButton.
 */
package io.dcloud.uniappxv

internal data class TabBarStyleUpdate(
    val color: String?,
    val selectedColor: String?,
    val backgroundColor: String?,
    val backgroundImage: String?,
    val backgroundRepeat: String?,
    val borderColor: String?,
    val heightDp: Float?,
    val fontSizeSp: Float?,
    val iconWidthDp: Float?,
    val spacingDp: Float?,
    val redDotColor: String?,
    val midButton: TabBarMidButtonState?,
    val midButtonPresent: Boolean,
)
