/*
 * Places the views of a page's nodes into the page body, deferring each change through
 * page.postRenderTask. Nodes that are not real native views become body layers and are moved with
 * bodyView.reparent. Real native views are added as Android children, either of the body or of the
 * nearest parent's real view, and the overflow-clip hooks and z-index follow them. realParentView
 * records the group each node ended up in.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import android.view.ViewGroup

class NativeViewAttacher(
    page: UniPageImpl2,
) : NativeContainerView(0, page) {
    override fun getHostView(): NativeViewHost? = page.pageView.bodyView

    override fun getChildContainer(): ViewContainer? = page.pageView.bodyView

    override fun createNativeView(context: Context) {
    }

    override fun layout(nativeLayout: UniNativeLayout) {
    }

    /**
     * For a real native view, a null androidView means nothing is scheduled.
     */
    fun attachChild(node: NativeViewHost) {
        if (!node.isRealNativeView) {
            page.postRenderTask { addNodeToBody(this, node) }
            return
        }
        val androidView = node.androidView ?: return
        page.postRenderTask { attachToBody(node, androidView, this) }
    }

    override fun getAndroidView(): View? {
            return page.pageView.bodyView
        }

    fun updateParent(node: NativeViewHost, attach: Boolean) {
        val androidView = node.androidView
        // androidView is captured now, so the task acts on this view before falling back to
        // whatever the node holds when it runs.
        page.postRenderTask { reparentView(node, this, attach, androidView) }
    }

    companion object {
        private fun addNodeToBody(
            attacher: NativeViewAttacher,
            node: NativeViewHost,
        ) {
            val bodyView = attacher.page.pageView.bodyView
            bodyView?.addLayer(node)
        }

        private fun attachToBody(
            node: NativeViewHost,
            view: View,
            attacher: NativeViewAttacher,
        ) {
            // The task runs later, so it stops if the node was detached or its view was replaced
            // in the meantime.
            if (!node.isAttached() || node.androidView != view) return
            val parentView = attacher.page.pageView.bodyView ?: return
            val originalParent = view.parent as? ViewGroup
            if (originalParent != null && originalParent != parentView) {
                (view as? OverflowClipHost)?.detachOverflowChild(originalParent)
                originalParent.removeView(view)
            }
            // A child that draws outside its bounds would be cut off by the body, so the body's
            // own clipping is turned off.
            if (view is ViewGroup && !view.clipChildren) {
                parentView.clipChildren = false
                parentView.clipToPadding = false
            }
            if (view.parent != parentView) {
                parentView.addView(view)
                (view as? OverflowClipHost)?.attachOverflowChild(parentView)
            }
            node.realParentView = parentView
            parentView.setChildZIndex(view, node.zIndex)
        }

        private fun reparentView(
            node: NativeViewHost,
            attacher: NativeViewAttacher,
            attach: Boolean,
            initialView: View?,
        ) {
            if (!node.isRealNativeView) {
                val bodyView = attacher.page.pageView.bodyView ?: return
                val realParent: ViewGroup? =
                    if (attach) {
                        // The real parent is the parent's own view if that parent is native,
                        // otherwise the group the parent was placed into. Detaching passes null.
                        node.parentView?.let {
                            if (it.isRealNativeView) {
                                it.androidView
                            } else {
                                it.realParentView
                            }
                        }
                    } else {
                        null
                    }
                bodyView.reparent(node, realParent)
                return
            }
            val view = initialView ?: node.androidView ?: return
            val bodyView = attacher.page.pageView.bodyView ?: return

            val parentTarget: ViewGroup? =
                node.parentView?.let { parentView ->
                    if (parentView.isRealNativeView) {
                        parentView.androidView
                    } else {
                        parentView.realParentView
                    }
                }
            // Index among the parent's native children; -1 when the node is not found.
            var insertIndex: Int = -1
            // The index is the sum of native views contributed by the siblings before the node.
            // Example: a real sibling whose isAttached() is false counts 1, and a container
            // holding two such views counts 2, giving 3. If the node is not found, -1 makes
            // addView append.
            node.parentView?.children?.let { children ->
                var count = 0
                for (child in children) {
                    if (child === node) {
                        insertIndex = count
                        break
                    }
                    count += countNativeViews(child)
                }
            }
            // The view leaves the body only when its new target is a different group.
            if (view.parent == bodyView && parentTarget != bodyView) {
                (view as? OverflowClipHost)?.detachOverflowChild(bodyView)
                bodyView.removeView(view)
            }
            // Detaching, or having no resolvable parent, clears realParentView without adding the
            // view anywhere.
            if (!attach || parentTarget == null) {
                node.realParentView = null
                return
            }
            if (view.parent != parentTarget) {
                parentTarget.addView(view, insertIndex)
                (view as? OverflowClipHost)?.attachOverflowChild(parentTarget)
            }
            node.realParentView = parentTarget
            (parentTarget as? GroupView)?.setChildZIndex(view, node.zIndex)
        }

        /**
         * A real native node counts 0 if isAttached() is true and 1 otherwise. Any other node
         * counts the sum over its children if it is a ViewContainer, else 0.
         */
        private fun countNativeViews(node: NativeViewHost): Int =
            if (node.isRealNativeView) {
                if (node.isAttached()) 0 else 1
            } else {
                var sum = 0
                (node as? ViewContainer)?.children?.forEach { child ->
                    sum += countNativeViews(child)
                }
                sum
            }
    }
}
