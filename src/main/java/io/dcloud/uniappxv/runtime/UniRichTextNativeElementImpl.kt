/*
 * Rich-text element that keeps its own copy of line-height. applyStyleProperty parses and stores
 * the value, and both style-string getters answer line-height from that copy instead of asking the
 * base element. resetSelectionRange defers its work to the native page as a render task.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.CssValues
import io.dcloud.uniappxv.UniElementImpl

public class UniRichTextNativeElementImpl : UniElementImpl(), UniRichTextNativeElement {
  /**
   * Starts as Normal and changes only when a line-height value parses.
   */
  internal var lineHeight: Any = UniCSSLineHeightType.Normal
  // the line-height style is kept locally
  public override fun applyStyleProperty(key: Int, value: Any?, syncToC: Boolean) {
    if (key == UniCSSPropertyID.LineHeight) {
      // An unparsable value returns from the whole method, so neither the local copy nor the base
      // element receives it.
      val lineHeightValue = CssValues.parseCssValue(value) ?: return
      this.lineHeight = lineHeightValue
    }
    super.applyStyleProperty(key, value, syncToC)
  }
  public override fun getPlatformStyleString(key: Int): String? {
    if (key == UniCSSPropertyID.LineHeight) {
      return CssValues.toCssString(this.lineHeight)
    }
    return super.getPlatformStyleString(key)
  }
  public override fun getStyleString(key: Int): String? {
    if (key == UniCSSPropertyID.LineHeight) {
      return CssValues.toCssString(this.lineHeight)
    }
    return super.getStyleString(key)
  }
  public override fun resetSelectionRange() {
    // Queued as a render task, so nothing happens without a native page. The view type is checked
    // when the task runs, and views that are not UniNativeRichTextNativeView are skipped.
    this.getNativePage()?.postRenderTask(fun() {
      val nativeView = this.nativeView
      if (nativeView is UniNativeRichTextNativeView) {
        nativeView.resetSelectionRange()
      }
    }
    )
  }
}
