/*
 * A Runnable for a RichTextView that calls resumeRecycled only if the view is not destroyed, is
 * attached to a window, and is still recycled.
 */
package io.dcloud.uniappxv;

public final class DelayedRedrawTask implements Runnable {
  public final RichTextView view;

  public DelayedRedrawTask(RichTextView richTextView) {
    this.view = richTextView;
  }

  @Override
  public final void run() {
    RichTextView richTextView = this.view;
    if (richTextView.destroyed || !richTextView.isAttachedToWindow() || !this.view.recycled) {
      return;
    }
    this.view.resumeRecycled();
  }
}
