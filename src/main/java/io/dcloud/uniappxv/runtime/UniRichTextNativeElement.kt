/*
 * Adds a single resetSelectionRange operation to the UniElement contract.
 */
package io.dcloud.uniappxv.runtime

public interface UniRichTextNativeElement: UniElement {
  public fun resetSelectionRange()
}
