/*
 * Holds a width and a height, each with its own mode, as passed to the callback given to
 * setMeasureCallback.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode

data class UniNativeMeasureSpecification(
    val width: Float,
    val widthMode: UniNativeMeasureMode,
    val height: Float,
    val heightMode: UniNativeMeasureMode
)
