/*
 * Mutable holder for the four control-point coordinates of a cubic Bézier curve.
 */
package io.dcloud.uniappxv.runtime

class UniCSSCubicBezier(
    x1: Number,
    y1: Number,
    x2: Number,
    y2: Number
) {
    var x1: Number = x1
    var y1: Number = y1
    var x2: Number = x2
    var y2: Number = y2
}
