/*
 * Function object that passes each content height on to the page's reportContentHeight.
 */
package io.dcloud.uniappxv

internal class ContentHeightReporter(
  private val page: RichTextNativeView
) : (Int) -> Unit {

  override fun invoke(contentHeight: Int) {
    page.reportContentHeight(contentHeight)
  }
}
