/*
 * Marker interface for canvas patterns such as FillStyleImagePattern.
 */
package io.dcloud.canvas

interface CanvasPattern
