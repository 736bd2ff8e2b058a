/*
 * Six-value 2D transform matrix (a, b, c, d, tx, ty) tagged with type code 0.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransformMatrix(
    var a: Number,
    var b: Number,
    var c: Number,
    var d: Number,
    var tx: Number,
    var ty: Number,
) : UniCSSTransformFunction {
    override var type: Int = 0
}
