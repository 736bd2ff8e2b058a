/*
 * A mutable width and height pair, both starting at zero.
 */
package io.dcloud.uniappxv.runtime

data class UniLayoutSize(var width: Float = 0f, var height: Float = 0f)
