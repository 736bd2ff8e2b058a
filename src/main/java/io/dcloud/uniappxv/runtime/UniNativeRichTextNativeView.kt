/*
 * Extends the base view with rich text set from an HTML string, plus selection controls. These
 * cover enabling selection, split-screen rendering, handle and background colors, select-all,
 * clearing and resetting, and reading the selected content and its rectangles.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

interface UniNativeRichTextNativeView : UniNativeBaseView {
    fun html(html: String)
    fun userSelect(isSelectable: Boolean)
    fun disableSplitScreenRender(disable: Boolean)
    fun selectionHandleColor(color: Int)
    fun selectionBackgroundColor(color: Int)
    fun selectAll(): Boolean
    fun clearSelection()
    fun resetSelectionRange()
    fun getSelectionCopyContent(): RichTextSelectionCopyContent
    fun getSelectionRects(): UTSArray<RichTextSelectionRect>
}
