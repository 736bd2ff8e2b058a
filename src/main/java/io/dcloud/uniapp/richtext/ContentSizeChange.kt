/*
 * Records whether a content size change affected the width, the height, or either.
 */
package io.dcloud.uniapp.richtext

internal data class ContentSizeChange(
    val widthChanged: Boolean,
    val heightChanged: Boolean,
) {
    val anyChanged: Boolean get() = widthChanged || heightChanged
}
