/*
 * Turns each MotionEvent of a page into touchstart, touchmove, touchend or touchcancel for one DOM
 * element, chosen at ACTION_DOWN by hit-testing the page's views and kept until ACTION_UP or
 * ACTION_CANCEL. TouchEventUtils builds the event from the MotionEvent and the previous touches;
 * it goes to the element, then to the page's touch listeners. NativeViewOwner sends MotionEvents
 * to a native view through a copy shifted by the difference between the root's and the view's
 * screen positions.
 */
package io.dcloud.uniappxv

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniTouch

/**
 * Routes a page's touches: the DOM element under the first finger gets the touch events (the engine's listeners
 * through the element, then the page's touch listeners); native views get the MotionEvents through the view hierarchy.
 */
class TouchDispatcher(private val page: UniPageImpl2) {
    /**
     * Set only at ACTION_DOWN; later events of the gesture, extra fingers included, go to the same
     * element.
     */
    private var target: UniElementImpl? = null
    /**
     * Handed to buildTouchEvent on every event together with the two caches, so the lists are
     * reused across events.
     */
    private val previousTouches = ArrayList<UniTouch>()
    private val touchesCache = ArrayList<UniTouch>()
    private val changedTouchesCache = ArrayList<UniTouch>()
    /**
     * Scratch buffers shared by every call, so calls must not overlap.
     */
    private val rect = Rect()
    private val location = IntArray(2)

    fun handleTouchEvent(ev: MotionEvent): GestureDispatchDecision {
        // POINTER_DOWN and POINTER_UP map like DOWN and UP; any other action, ACTION_CANCEL
        // included, becomes touchcancel.
        val type = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "touchstart"
            MotionEvent.ACTION_MOVE -> "touchmove"
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "touchend"
            else -> "touchcancel"
        }
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Hit-testing uses the event's raw (screen) coordinates.
            target = findTarget(ev.rawX.toInt(), ev.rawY.toInt())
        }
        val element = target
        var captured = false
        // With no target, nothing is dispatched and captured stays false.
        if (element != null) {
            // measured from the body, as element frames are: the page view's x/y less the body's offset in it
            val body = page.pageView.bodyView
            body.getLocationOnScreen(location)
            val event = TouchEventUtils.buildTouchEvent(
                type, ev, previousTouches, touchesCache, changedTouchesCache,
                location[0], location[1], body.left.toFloat(), body.top.toFloat(), location[0].toFloat(), location[1].toFloat(),
            )
            element.dispatchEvent(type, event)
            page.notifyTouchListeners(event)
            // Captured when the element has a Kotlin listener for this type or the engine has a
            // bubbling element listener for it on this page.
            captured = element.containsKotlinEvent(type) ||
                CEventManager.hasBubblingElementListener(page.app.id, page.pageId, BridgeEventType.fromName(type))
        }
        // POINTER_UP keeps the target: only the last finger's UP or a cancel ends the gesture.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            target = null
        }
        return GestureDispatchDecision(NoTouchState, null, captured)
    }

    /** The element whose native view is the deepest visible view under the point. */
    private fun findTarget(x: Int, y: Int): UniElementImpl? {
        // Maps each native view back to its element; rebuilt on every ACTION_DOWN.
        val byView = HashMap<View, UniElementImpl>()
        for (element in page.elementRegistry.value.elementsByNodeId.value.values) {
            val impl = element as? UniElementImpl ?: continue
            impl.nativeView?.getAndroidView()?.let { byView[it] = impl }
        }
        // Walks up from the hit view to the first ancestor that belongs to an element, so a plain
        // child view resolves to the element around it.
        var view: View? = deepestViewAt(page.pageView.bodyViewOrNull ?: return null, x, y)
        while (view != null) {
            byView[view]?.let { return it }
            view = view.parent as? View
        }
        // No hit, or no element among the ancestors: the body element.
        return page.getBodyElement() as? UniElementImpl
    }

    private fun deepestViewAt(view: View, x: Int, y: Int): View? {
        // A hidden view, or one whose visible rect misses the point, is skipped with its whole
        // subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
        if (view is ViewGroup) {
            // the reverse of the drawing order: z-index, then index (a stable sort)
            val children = (0 until view.childCount).map { view.getChildAt(it) }.sortedBy { (it as? NativeViewHost)?.zIndex ?: 0 }
            // Topmost child first, so the first hit wins; a child with no hit falls through to the
            // next.
            for (child in children.asReversed()) {
                deepestViewAt(child, x, y)?.let { return it }
            }
        }
        // No child under the point: this view itself is the deepest.
        return view
    }
}

/** Delivers MotionEvents straight to a native view of the page, in the view's own coordinates. */
class NativeViewOwner(private val root: View) {
    private val rootLocation = IntArray(2)
    private val viewLocation = IntArray(2)

    /**
     * Runs block on a copy of ev shifted into the view's coordinates: root at (0,100) and view at
     * (20,300) on screen move the copy by (-20,-200). The copy is recycled even when block throws,
     * so block must not keep it.
     */
    private fun <T> translated(view: View, ev: MotionEvent, block: (MotionEvent) -> T): T {
        root.getLocationOnScreen(rootLocation)
        view.getLocationOnScreen(viewLocation)
        val copy = MotionEvent.obtain(ev)
        copy.offsetLocation((rootLocation[0] - viewLocation[0]).toFloat(), (rootLocation[1] - viewLocation[1]).toFloat())
        try {
            return block(copy)
        } finally {
            copy.recycle()
        }
    }

    fun dispatch(view: View, ev: MotionEvent, mode: NativeDeliveryMode): Boolean = translated(view, ev) {
        // TargetOnly calls the view's own onTouchEvent, skipping its children and touch listener;
        // other modes go through dispatchTouchEvent.
        if (mode == NativeDeliveryMode.TargetOnly) view.onTouchEvent(it) else view.dispatchTouchEvent(it)
    }

    fun dispatchPending(view: View, ev: MotionEvent, mode: NativeDeliveryMode) {
        translated(view, ev) {
            // Whatever ev's action, the view receives a cancel at ev's position.
            it.action = MotionEvent.ACTION_CANCEL
            if (mode == NativeDeliveryMode.TargetOnly) view.onTouchEvent(it) else view.dispatchTouchEvent(it)
        }
    }

    fun cancel(view: View, ev: MotionEvent) {
        translated(view, ev) {
            it.action = MotionEvent.ACTION_CANCEL
            view.dispatchTouchEvent(it)
        }
    }

    /**
     * Asks the group whether it would take over the gesture, without delivering the event to it.
     */
    fun canIntercept(view: ViewGroup, ev: MotionEvent): Boolean = translated(view, ev) { view.onInterceptTouchEvent(it) }
}
