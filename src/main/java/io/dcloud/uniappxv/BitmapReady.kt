/*
 * Holds a decoded Bitmap as the ready state of a BitmapState.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap

data class BitmapReady(val bitmap: Bitmap) : BitmapState {
    override fun toString(): String = "Ready(bitmap=$bitmap)"
}
