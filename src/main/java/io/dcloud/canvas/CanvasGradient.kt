/*
 * Gradient contract that adds a color stop at a position.
 */
package io.dcloud.canvas

interface CanvasGradient {
    fun addColorStop(stop: Number?, color: String?)
}
