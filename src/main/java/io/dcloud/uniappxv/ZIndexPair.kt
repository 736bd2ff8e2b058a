package io.dcloud.uniappxv

/** The z-index and logical order that a native view inherits from the render node it belongs to. */
data class ZIndexPair(val zIndex: Int, val order: Int)
