/*
 * A mutable rectangle in which left and top alias x and y, while bottom and right are computed as
 * floats from position plus size.
 */
package io.dcloud.uniappxv.runtime

data class DOMRect(
    var x: Number = 0f,
    var y: Number = 0f,
    var width: Number = 0f,
    var height: Number = 0f,
) {
    val bottom: Number
        get() = y.toFloat() + height.toFloat()

    var left: Number
        get() = x
        set(value) {
            x = value
        }

    val right: Number
        get() = x.toFloat() + width.toFloat()

    var top: Number
        get() = y
        set(value) {
            y = value
        }
}
