package io.dcloud.uniappxv

import androidx.core.view.WindowInsetsCompat

/** A window-insets listener; one that is not [persistent] is called once. */
class InsetsListenerEntry(val callback: (WindowInsetsCompat) -> Unit, val persistent: Boolean) {
    var handled = false
}
