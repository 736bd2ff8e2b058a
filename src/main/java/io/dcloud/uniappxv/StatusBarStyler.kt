/*
 * Sets the status bar icon contrast for a window. The style "black" asks for dark icons; null or
 * any other style asks for light icons. API 30 and above use the insets controller, and older
 * levels use the legacy visibility flag. setTransparentStatusBar lets content draw under a
 * transparent bar.
 */
package io.dcloud.uniappxv

import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import android.graphics.Color

object StatusBarStyler {

  fun setStatusBarStyle(window: Window?, style: String?) {

    if (window == null) return

    if (Build.VERSION.SDK_INT >= 30) {

      WindowCompat.getInsetsController(window, window.decorView).setAppearanceLightStatusBars(style == "black")

      return

    }

    @Suppress("DEPRECATION")

    val flags = window.decorView.systemUiVisibility

    @Suppress("DEPRECATION")

    if (style == "black") {

      window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    } else if (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {

      // The check above means xor only ever clears the flag; if the flag were already clear, xor
      // would set it.
      window.decorView.systemUiVisibility = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    }

  }

}

/** Lets the page draw under a transparent status bar. */
fun Window.setTransparentStatusBar() {
  WindowCompat.setDecorFitsSystemWindows(this, false)
  @Suppress("DEPRECATION")
  statusBarColor = Color.TRANSPARENT
}
