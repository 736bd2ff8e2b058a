/*
 * 4x4 transform matrix of doubles, zero-filled on creation and tagged with type code 1.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransformMatrix3D : UniCSSTransformFunction {
    override var type: Int = 1
    var matrix: Array<Array<Double>> = Array(4) { Array<Double>(4) { 0.0 } }
}
