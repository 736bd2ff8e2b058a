package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniNativeBaseView

/** A native node whose view holds the views of its child nodes, in the node order. */
abstract class NativeContainerView(nodeId: Int, page: UniPageImpl2) : NativeNodeBase(nodeId, page) {
    val page: UniPageImpl2 get() = runtimeContext

    // The container that the child nodes' hosts are added to.
    abstract fun getChildContainer(): ViewContainer?

    // Whether this node would rather draw as a render node than as a view of its own.
    fun prefersContainerNode(): Boolean = canFlatten()

    override fun addChild(child: UniNativeBaseView) {
        val childHost = child.getHostView() ?: return
        addChildHost(childHost, null)
    }

    override fun insertBefore(newChild: UniNativeBaseView, existingChild: UniNativeBaseView?) {
        val childHost = newChild.getHostView() ?: return
        addChildHost(childHost, existingChild?.getHostView())
    }

    override fun removeChild(child: UniNativeBaseView) {
        val childHost = child.getHostView() ?: return
        getChildContainer()?.removeChild(childHost)
    }

    private fun addChildHost(childHost: NativeViewHost, anchor: NativeViewHost?) {
        val container = getChildContainer() ?: return
        if (container is ContainerParent) {
            container.addChild(childHost, anchor)
        } else {
            container.insertChildAt(childHost, anchor)
        }
    }
}
