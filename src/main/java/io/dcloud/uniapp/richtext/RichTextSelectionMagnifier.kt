/*
 * Wraps the platform Magnifier for a view, passing show coordinates and dismiss calls straight
 * through.
 */
package io.dcloud.uniapp.richtext

import android.view.View
import android.widget.Magnifier

internal class RichTextSelectionMagnifier(view: View) {
  private val magnifier = Magnifier(view)

  fun show(sourceX: Float, sourceY: Float) {
    magnifier.show(sourceX, sourceY)
  }

  fun dismiss() {
    magnifier.dismiss()
  }
}
