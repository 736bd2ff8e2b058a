/*
 * Sides a border property can target, from single edges to shorthand groups.
 */
package io.dcloud.uniappxv

/**
 * 边框的边；ordinal 即各 SparseIntArray 中的键（LEFT=0、TOP=1、RIGHT=2、BOTTOM=3、ALL=8）
 */
enum class BorderSide {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    START,
    END,
    HORIZONTAL,
    VERTICAL,
    ALL
}
