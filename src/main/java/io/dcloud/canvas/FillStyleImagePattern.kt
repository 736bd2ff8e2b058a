/*
 * Canvas pattern that pairs any image object with a repetition string.
 */
package io.dcloud.canvas

class FillStyleImagePattern(
    val image: Any,
    val repetition: String
) : CanvasPattern
