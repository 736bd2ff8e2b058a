/*
 * Event of type "selectionchange" whose immutable detail holds a single isSelected flag.
 */
package io.dcloud.uniappxv.runtime

class UniNativeRichTextNativeViewOnSelectionChangeEvent(
    val detail: UniNativeRichTextNativeViewOnSelectionChangeEventDetail
) : UniEvent("selectionchange")
