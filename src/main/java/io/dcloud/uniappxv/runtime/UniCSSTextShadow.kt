/*
 * Holds a text shadow and renders it as CSS text, with each number suffixed px and a null color
 * printed as currentColor.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.utils.ValueHelper

data class UniCSSTextShadow(
    var offsetX: Number,
    var offsetY: Number,
    var blurRadius: Number = 0,
    var color: Int? = null
) {
    /**
     * For example, offsets 2 and 3 with the default blur and no color give "2px 3px 0px
     * currentColor".
     */
    override fun toString(): String {
        return "${offsetX}px ${offsetY}px ${blurRadius}px " + if(color !== null) ValueHelper.colorToString(color!!) 
        else "currentColor"
    }
}
