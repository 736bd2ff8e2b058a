package io.dcloud.uniappxv

/** What a render node must rebuild before its next draw; the bits are those of AbstractViewNode.dirtyFlags. */
enum class DirtyFlag(val bitMask: Int) {
    POSITION(1),
    CONTENT(4),
    ALL_NODES(8),
}
