/*
 * Adds selection flags, vertical alignment and a UniTextLayout content setter, each returning a
 * non-null UniNativeTextView.
 */
package io.dcloud.uniappxv.runtime

interface UniNativeTextView : UniNativeBaseView {
    fun selectable(value: Boolean): UniNativeTextView
    fun userSelect(value: Boolean): UniNativeTextView;
    fun verticalAlign(value: String): UniNativeTextView;
    fun content(value: UniTextLayout): UniNativeTextView;
}
