/*
 * Axis-angle rotation that adds nullable x, y and z axis numbers to the inherited angle.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransformRotate3D : UniCSSTransformRotate() {
    private var type2: Int = 7
    var x: Number? = null
    var y: Number? = null
    var z: Number? = null
    /**
     * Redirected to type2, so type reads 7 rather than the base class's initial 3.
     */
    override var type: Int
        get() = type2
        set(value) {
            type2 = value
        }
}
