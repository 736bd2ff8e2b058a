/*
 * Holds one CSS unit value for each corner radius.
 */
package io.dcloud.uniappxv.runtime

data class UniNativeBorderRadiuses(var topLeft: UniCSSUnitValue, var topRight: UniCSSUnitValue, var bottomRight: UniCSSUnitValue, var bottomLeft: UniCSSUnitValue) {
    override fun hashCode(): Int {
        // A standard multiply-by-31 fold over the corners, in clockwise order from topLeft.
        var hash = topLeft.hashCode()
        hash = hash * 31 + topRight.hashCode()
        hash = hash * 31 + bottomRight.hashCode()
        hash = hash * 31 + bottomLeft.hashCode()
        return hash
    }
}
