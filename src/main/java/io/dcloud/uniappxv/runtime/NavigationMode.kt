/*
 * Integer codes for the device's navigation mode, numbered 1 to 6, with UNKNOWN as 1.
 */
package io.dcloud.uniappxv.runtime

// 手势模式
object NavigationMode {
    const val UNKNOWN = 1
    const val GESTURE_INDICATOR = 2
    const val FULLSCREEN = 3
    const val BUTTON = 4
    const val LEFT_BUTTON = 5
    const val RIGHT_BUTTON = 6
}
