/*
 * Adds hover support to an element: hover styles as an Int-keyed map, timing values, and a style
 * backup and restore pair.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.Map

open interface UniHoverClassElement : UniElement {
    fun setHoverStyles(style: Map<Int, Any?>?) : Unit
    fun hoverStayTime(value: Number) : Unit
    fun hoverStartTime(value: Number) : Unit
    fun hover(value: Boolean) : Unit
    fun hoverStopPropagation(value: Boolean) : Unit
    fun backupAndUpdateStyle() : Unit
    fun restoreStyle() : Unit
}
