/*
 * Holds the read-only isSelected flag carried by the "selectionchange" event.
 */
package io.dcloud.uniappxv.runtime

class UniNativeRichTextNativeViewOnSelectionChangeEventDetail(
    val isSelected: Boolean
)
