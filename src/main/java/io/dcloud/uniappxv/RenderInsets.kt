package io.dcloud.uniappxv

/** The border and padding that a scroll container keeps its content inside of, in px. */
class RenderInsets {
    var left = 0
    var top = 0
    var right = 0
    var bottom = 0
}
