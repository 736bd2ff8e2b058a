/*
 * Corners a radius can target, clockwise from top-left, plus all.
 */
package io.dcloud.uniappxv

/**
 * 圆角位置，ALL 表示四个角
 */
enum class CornerPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
    ALL
}
