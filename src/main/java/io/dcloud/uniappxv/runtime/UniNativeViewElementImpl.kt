/*
 * Connects an element to its native view: it binds an Android View to a CustomNativeView, or
 * queues the bind on the page's pending render tasks when no native view exists yet. It sends an
 * "init" event to element listeners and to CEventManager. When no C listener is registered yet, it
 * remembers the skipped C dispatch until dispatchPendingNativeViewInitEventToC retries it. Dirty
 * marks and measure callbacks are posted to the DOM thread and forwarded to Bridge using the
 * page's app id, page id and this node id.
 */
package io.dcloud.uniappxv.runtime

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.CustomNativeView
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Task
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.utils.ThreadManager

open class UniNativeViewElementImpl : UniElementImpl(), UniNativeViewElement {
    // Set when the init event could not be sent because no native listener was registered yet
    private var hasPendingNativeViewInitEvent = false
    /**
     * Measure callback stored by updateMeasureCallbackFlag when setMeasureCallback runs; cleared
     * again in destroy.
     */
    var callback: ((measureSpecification: UniNativeMeasureSpecification) -> UniLayoutSize)? = null
    /**
     * Uses the page's activity when there is one, otherwise falls back to the application context.
     */
    override fun getNativeContext(): Context {
            return getNativePage()?.activity ?: HostEngine.application;
        }

    open override fun bindAndroidView(view: View) {
        val nv = nativeView
        if (nv == null) {
            val page = getNativePage();
            if (page != null) {
                // The native view does not exist yet, so bind once it has been created
                val render = Task({ bindViewToNativeView(this, view) });
                // The queued task reads nativeView when it runs rather than now, so it binds
                // whatever native view exists by then.
                page.renderQueues.value.pendingTasks.value.add(render);
            }
            return;
        }
        // Native views that are not CustomNativeView are left unbound.
        val customNativeView = nv as? CustomNativeView;
        if (customNativeView != null) {
            customNativeView.hostHolder.androidView = view;
            if (view != null) {
                // The view is registered under the node id before the layout listener is told the
                // view can be inserted.
                customNativeView.runtimeContext.nativeViewManager.value.registerView(customNativeView.nodeId, customNativeView);
            }
            if (view != null) {
                customNativeView.nativeLayoutListener?.onNativeViewReadyForInsertion();
            }
        }
    }

    companion object {
        /**
         * Performs the same steps as the direct path of bindAndroidView. A null view only clears
         * the host's androidView, without registering it or notifying the listener.
         */
        fun bindViewToNativeView(impl: UniNativeViewElementImpl, view: View?): Unit {
            val nv = impl.nativeView
            val customNativeView = nv as? CustomNativeView;
            if (customNativeView != null) {
                customNativeView.hostHolder.androidView = view;
                if (view != null) {
                    customNativeView.runtimeContext.nativeViewManager.value.registerView(customNativeView.nodeId, customNativeView);
                }
                if (view != null) {
                    customNativeView.nativeLayoutListener?.onNativeViewReadyForInsertion();
                }
            }
        }
    }

    /**
     * Drops the stored measure callback, then runs the base teardown.
     */
    override fun destroy() {
        callback = null;
        super.destroy();
    }

    internal fun dispatchNativeViewInitEvent(): Unit {
        dispatchEvent(UniNativeViewInitEvent("init", UniNativeViewInitEventDetail(this)));
    }

    internal fun dispatchNativeViewInitEventToC(): Unit {
        val p = getNativePage();
        if (p == null) {
            return;
        }
        // If no C listener exists for event code 503 on this page and node, nothing is sent and
        // the flag marks the dispatch as deferred.
        if (!CEventManager.hasElementEventListener(p.app.id, p.pageId, nodeId, 503)) {
            hasPendingNativeViewInitEvent = true;
            return;
        }
        hasPendingNativeViewInitEvent = false;
        CEventManager.notifyNativeViewInitEvent(p, nodeId, nodeId);
    }

    internal fun dispatchPendingNativeViewInitEventToC(): Unit {
        // Retries only a deferred dispatch, and only once a native view exists; a successful send
        // clears the flag.
        if (hasPendingNativeViewInitEvent && nativeView != null) {
            dispatchNativeViewInitEventToC();
        }
    }

    override fun setDirty() {
        ThreadManager.runOnDom({ notifyNativeViewDirty(this) })
    }

    fun notifyNativeViewDirty(impl: UniNativeViewElementImpl): Unit {
        val page = impl.getNativePage();
        if (page == null) {
            return;
        }
        Bridge.setElementDirty(page.app.id, page.pageId, impl.nodeId);
    }

    /**
     * The callback is stored even without a page, but the bridge is only told to call back for
     * measuring when a page exists.
     */
    fun updateMeasureCallbackFlag(impl: UniNativeViewElementImpl, callback: (measureSpecification: UniNativeMeasureSpecification) -> UniLayoutSize): Unit {
        impl.callback = callback;
        val page = impl.getNativePage();
        if (page == null) {
            return;
        }
        Bridge.updateElementShouldCallbackMeasure(page.app.id, page.pageId, impl.nodeId, true);
    }

    override fun setMeasureCallback(callback: (measureSpecification: UniNativeMeasureSpecification) -> UniLayoutSize) {
        ThreadManager.runOnDom({ updateMeasureCallbackFlag(this, callback) });
    }

}
