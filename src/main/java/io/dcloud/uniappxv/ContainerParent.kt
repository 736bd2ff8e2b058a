package io.dcloud.uniappxv

/** A render-node container that places a child (and the native views under it) before an anchor child itself. */
interface ContainerParent {
    /**
     * anchorChild is nullable, so a caller may pass no anchor at all.
     */
    fun addChild(child: NativeViewHost, anchorChild: NativeViewHost?)
}
