/*
 * Perspective transform function with type code 2 and an optional distance that starts as null.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransformPerspective : UniCSSTransformFunction {
    override var type: Int = 2
    var distance: UniCSSUnitValue? = null
}
