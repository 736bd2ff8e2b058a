/*
 * Contract for transform functions that carry optional x, y and z unit values, as
 * UniCSSTransformScale does.
 */
package io.dcloud.uniappxv.runtime

interface UniCSSTransform3DBase : UniCSSTransformFunction {
    var x: UniCSSUnitValue?
    var y: UniCSSUnitValue?
    var z: UniCSSUnitValue?
}
