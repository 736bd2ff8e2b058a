/*
 * Marker carrying one string value, printed by toString as Text.
 */
package io.dcloud.uniappxv

data class RedDotText(val value: String) : Marker {
    override fun toString(): String = "Text(value=$value)"
}
