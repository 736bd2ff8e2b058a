/*
 * Declares a JNI blur call on a bitmap that returns a success flag.
 */
package io.dcloud.uniappxv.ui.backdrop

import android.graphics.Bitmap

object NativeBackdropBlur {

  external fun blur(bitmap: Bitmap?, iterations: Int, radius: Int): Boolean
}
