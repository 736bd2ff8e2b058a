/*
 * One gradient stop made of an integer color and a numeric length.
 */
package io.dcloud.uniappxv.runtime

data class UniNativeLinearGradientColorStop(var color: Int, var length: Number)
