/*
 * Transform origin as optional x, y and z unit values, all null by default.
 */
package io.dcloud.uniappxv.runtime

class UniCSSTransformOrigin (
    var x: UniCSSUnitValue? = null,
    var y: UniCSSUnitValue? = null,
    var z: UniCSSUnitValue? = null,
)
