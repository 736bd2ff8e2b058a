/*
 * Holds the event names for canvas context loss and restoration.
 */
package io.dcloud.canvas

object CanvasConstants {
    const val EVENT_CONTEXT_LOST = "contextlost"

    const val EVENT_CONTEXT_RESTORED = "contextrestored"
}
