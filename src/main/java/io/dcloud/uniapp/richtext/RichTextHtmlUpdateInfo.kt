/*
 * Immutable description of one HTML update: whether it changed, an Int kind code, and Long offset
 * and length values.
 */
package io.dcloud.uniapp.richtext

data class RichTextHtmlUpdateInfo(
    val changed: Boolean,
    val preserveHostPresentation: Boolean,
    val kind: Int,
    val strictPrefix: Boolean,
    val closingTailInsertion: Boolean,
    val listTailInsertion: Boolean,
    val insertOffset: Long,
    val suffixLength: Long,
)
