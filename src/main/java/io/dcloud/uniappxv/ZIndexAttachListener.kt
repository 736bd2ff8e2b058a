package io.dcloud.uniappxv

import android.view.View

/** Waits until a native view is attached, then moves it to its z-index place in its parent. */
class ZIndexAttachListener(
    private val nativeNode: NativeNodeBase,
    private val node: NativeViewHost
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        if (NativeNodeBase.reorderChildByZIndex(node, node.zIndex)) {
            nativeNode.detachAttachListener()
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
    }
}
