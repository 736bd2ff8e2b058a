package io.dcloud.uniappxv

/** Bookkeeping of the plain Android children a container lays out itself, and the size it last laid them out at. */
class FlatLayoutState {
    var count = 0
    var dirty = true
    var cachedWidth = -1
    var cachedHeight = -1
    var cachedOffsetLeft = 0
    var cachedOffsetTop = 0
}
