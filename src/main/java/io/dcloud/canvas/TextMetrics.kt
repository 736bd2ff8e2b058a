/*
 * Holds a measured text width as a Number.
 */
package io.dcloud.canvas

data class TextMetrics(
    val width: Number
)
