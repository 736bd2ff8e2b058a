/*
 * Acts as a page's root layout and, for DOM pages, routes each touch gesture between the DOM and
 * native views. A DOM page gets a body container and, unless its props ask for a custom navigation
 * style, a navigation bar above it; a TAB_BAR page instead receives one full-size view through
 * setShellContent. dispatchTouchEvent gets a decision from the TouchDispatcher, cancels the native
 * route the decision replaces, delivers to the new one, and buffers the latest captured event so
 * it can be replayed. Window attachment and visibility register or unregister the frame callback
 * held by lifecycleGuard.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.roundToInt

class PageView(application: Application, val page: UniPageImpl2, val mode: PageType) :
    ConstraintLayout(application), PageFrameCallback {
    /**
     * Non-null only for DOM pages; bodyView throws rather than return null, so check hasDomBody
     * first.
     */
    internal val bodyViewOrNull: ZOrderedContainerView? =
        if (mode == PageType.DOM) ZOrderedContainerView(application, page) else null
    private var shellContent: View? = null
    val lifecycleGuard = AttachGuard(this)
    @JvmField val frameHandler = page
    /**
     * touchRouter and touchState are null outside DOM mode, and a null router makes
     * dispatchTouchEvent fall back to plain ViewGroup dispatch.
     */
    val touchRouter = if (mode == PageType.DOM) TouchDispatcher(page) else null
    val touchState = if (mode == PageType.DOM) NativeViewState(NativeViewOwner(this)) else null
    var hideStatusBar = false
    var navigationBar: NavigationBarView? = null
    /**
     * When true, attaching to a window or becoming VISIBLE registers lifecycleGuard's frame
     * callback.
     */
    var shouldNotifyVisible = false
    /**
     * Whether plain dispatch accepted this gesture's ACTION_DOWN, so a later NoTouchState cancel
     * route knows to send it ACTION_CANCEL.
     */
    private var touchHandled = false
    /**
     * Whether the gesture was captured at ACTION_DOWN; it lets the closing UP or CANCEL report
     * handled.
     */
    private var moveHandled = false
    /**
     * Latest event of a captured, unfinished gesture; pointerCount 0 marks it spent.
     */
    private var touchBuffer: PointerEventSnapshot? = null
    private var replayingTouch = false
    val bodyView: ZOrderedContainerView
        get() = bodyViewOrNull ?: error("TabBar shell page has no bodyView")

    val bodyViewId get() = bodyView.id
    val hasDomBody get() = bodyViewOrNull != null
    val navigationBarId get() = navigationBar?.id
    internal val shellContentViewId get() = shellContent?.id

    /**
     * Re-sends the buffered event when a new gesture starts and when the window hides, loses focus
     * or detaches. The flag matters because a buffered ACTION_DOWN re-enters here from
     * dispatchTouchEvent. The rebuilt event is recycled even if dispatch throws.
     */
    private fun replayBufferedTouch() {
        if (replayingTouch) return
        val buffer = touchBuffer ?: return
        val replay = buffer.toMotionEvent() ?: return
        replayingTouch = true
        try {
            dispatchTouchEvent(replay)
        } finally {
            replay.recycle()
            replayingTouch = false
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val router = touchRouter ?: return super.dispatchTouchEvent(ev)
        // A new gesture first flushes any unfinished one, then clears per-gesture state.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            replayBufferedTouch()
            touchState?.reset(); touchHandled = false; moveHandled = false
        }
        val decision = router.handleTouchEvent(ev)
        // Tears down the native route that the decision supersedes before the new route gets the
        // event.
        when (val routeToCancel = decision.nativeRouteToCancel) {
            // Only a gesture that plain dispatch accepted at ACTION_DOWN receives the synthetic
            // ACTION_CANCEL, built from a copy of this event.
            NoTouchState -> if (touchHandled) {
                val cancel = MotionEvent.obtain(ev)
                try {
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                } finally {
                    cancel.recycle()
                }
                touchHandled = false
            }

            is DirectTarget -> {
                val state = touchState
                if (state != null) {
                    val pendingView = state.view
                    // Flushes events held for the pending view; if that view is the one being
                    // cancelled, its intercepting ancestor is cancelled too. The state is then
                    // cleared either way.
                    if (state.pending && pendingView != null) {
                        state.owner.dispatchPending(pendingView, ev, state.mode)
                    }
                    if (pendingView == routeToCancel.target) {
                        val ancestor = routeToCancel.interceptingAncestor
                        if (ancestor != null) state.owner.cancel(ancestor, ev)
                    }
                    state.reset()
                }
            }

            ActiveTouchState -> Unit
            null -> Unit
        }
        val nativeHandled = when (val route = decision.nativeRoute) {
            NoTouchState -> super.dispatchTouchEvent(ev).also {
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) touchHandled = it
            }

            is DirectTarget -> {
                val state = checkNotNull(touchState)
                when (ev.actionMasked) {
                    // An ancestor that can intercept takes ACTION_DOWN outright. Otherwise the
                    // target gets it in the route's mode and, if it refuses, the ancestor gets a
                    // TargetOnly try. Example: target refuses and ancestor accepts gives view =
                    // ancestor, pending = true, result true; if both refuse, the ancestor is
                    // cancelled, state is reset and the result is false.
                    MotionEvent.ACTION_DOWN -> {
                        state.reset()
                        val ancestor = route.interceptingAncestor
                        if (ancestor?.let { state.owner.canIntercept(it, ev) } == true) {
                            state.view = ancestor

                            state.mode = NativeDeliveryMode.TargetOnly
                            state.pending = state.owner.dispatch(ancestor, ev, state.mode)
                            if (!state.pending) state.reset()
                            state.pending
                        } else {
                            state.view = route.target
                            state.mode = route.delivery
                            if (!state.owner.dispatch(route.target, ev, state.mode)) {
                                if (ancestor != null) {
                                    state.view = ancestor

                                    state.mode = NativeDeliveryMode.TargetOnly
                                    if (state.owner.dispatch(ancestor, ev, state.mode)) {
                                        state.pending = true; true
                                    } else {
                                        state.owner.cancel(ancestor, ev); state.reset(); false
                                    }
                                } else {
                                    state.reset(); false
                                }
                            } else {
                                state.pending = true; true
                            }
                        }
                    }

                    else -> {
                        // After ACTION_DOWN, native delivery happens only when a view accepted the
                        // gesture.
                        val pendingView = if (state.pending) state.view else null
                        if (pendingView != null) {
                            val terminal = ev.actionMasked == MotionEvent.ACTION_UP ||
                                    ev.actionMasked == MotionEvent.ACTION_CANCEL
                            val ancestor = route.interceptingAncestor
                            // Mid-gesture hand-off: if the target still owns the gesture and its
                            // ancestor can now intercept, the target's held events are flushed and
                            // the ancestor takes over in TargetOnly mode. UP and CANCEL never
                            // cause a hand-off.
                            if (pendingView == route.target && ancestor != null &&
                                state.owner.canIntercept(ancestor, ev) && !terminal
                            ) {
                                state.owner.dispatchPending(route.target, ev, route.delivery)
                                state.view = ancestor
                                state.mode = NativeDeliveryMode.TargetOnly
                                val handled = state.owner.dispatch(ancestor, ev, state.mode)
                                state.pending = true
                                handled
                            } else {
                                // Otherwise the pending view keeps getting events in its recorded
                                // mode until UP or CANCEL clears the state.
                                val handled = state.owner.dispatch(pendingView, ev, state.mode)
                                if (terminal) state.reset()
                                handled
                            }
                        } else false
                    }
                }
            }

            ActiveTouchState -> false
        }
        val captured = decision.domCaptured || nativeHandled
        // A captured ACTION_DOWN starts buffering. The snapshot is allocated once and reused, and
        // each later non-terminal event overwrites it while it holds pointers.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            moveHandled = captured
            if (captured) (touchBuffer ?: PointerEventSnapshot().also {
                touchBuffer = it
            }).copyFrom(ev)
        } else if (touchBuffer?.pointerCount?.let { it > 0 && ev.actionMasked != MotionEvent.ACTION_UP && ev.actionMasked != MotionEvent.ACTION_CANCEL } == true) {
            touchBuffer!!.copyFrom(ev)
        }
        val terminal =
            ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
        // && binds tighter than ||: a captured DOWN sets moveHandled, so an UP whose own captured
        // is false still returns true.
        val result = captured || terminal && moveHandled
        if (terminal) {
            // Zeroing pointerCount stops the buffer-update branch above until the next captured
            // DOWN.
            touchState?.reset(); touchHandled = false; moveHandled = false;
            touchBuffer?.pointerCount = 0
        }
        return result
    }

    override fun dispatchWindowVisibilityChanged(visibility: Int) {
        // Replay runs before children see the change. GONE unregisters, VISIBLE registers when
        // shouldNotifyVisible allows, and INVISIBLE leaves registration as it is.
        if (visibility != View.VISIBLE) replayBufferedTouch()
        super.dispatchWindowVisibilityChanged(visibility)
        if (visibility == View.GONE) {
            if (lifecycleGuard.attached) {
                // attached is cleared even when ref.get() is null; the register branches set it
                // only once a callback is obtained.
                lifecycleGuard.attached = false; lifecycleGuard.ref.get()
                    ?.let { FrameScheduler.frameUnregister(it) }
            }
        } else if (visibility == View.VISIBLE && shouldNotifyVisible && !lifecycleGuard.attached) {
            lifecycleGuard.ref.get()?.let {
                lifecycleGuard.attached = true; FrameScheduler.frameRegister(
                it
            )
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Same rule as becoming VISIBLE; attached stops a second registration.
        if (shouldNotifyVisible && !lifecycleGuard.attached) {
            lifecycleGuard.ref.get()?.let {
                lifecycleGuard.attached = true; FrameScheduler.frameRegister(
                it
            )
            }
        }
    }

    override fun onDetachedFromWindow() {
        replayBufferedTouch()
        super.onDetachedFromWindow()
        if (lifecycleGuard.attached) {
            lifecycleGuard.attached = false; lifecycleGuard.ref.get()
                ?.let { FrameScheduler.frameUnregister(it) }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) replayBufferedTouch()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    fun setShellContent(view: View) {
        // Only TAB_BAR pages may do this. The view is detached from any previous parent because
        // addView rejects a view that already has one.
        if (mode != PageType.TAB_BAR) throw IllegalStateException("Only shell pages can replace the page root content")
        removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        // The id is what shellContentViewId reports.
        if (view.id == NO_ID) view.id = generateViewId()
        shellContent = view
        // A 0 by 0 size pinned to all four parent sides makes the view match the page.
        addView(view, LayoutParams(0, 0).apply {
            startToStart = LayoutParams.PARENT_ID; endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID; bottomToBottom = LayoutParams.PARENT_ID
        })
    }

    init {
        if (mode == PageType.DOM) {
            // the body fills the page below its navigation bar (at the top without one)
            addView(bodyView.apply { id = generateViewId() }, LayoutParams(0, 0).apply {
                startToStart = LayoutParams.PARENT_ID; endToEnd = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID; bottomToBottom = LayoutParams.PARENT_ID
            })
            // navigationStyle "custom" means no bar; any other value, or none, builds one styled
            // from pageProps whose back button sends a "back" action for this page.
            val pageProps = page.pageProps
            navigationBar = if (pageProps["navigationStyle"] == "custom") null
            else navigationBar ?: NavigationBarView(context).apply {
                applyNavigationBarStyle(pageProps, null)
                onBackClickListener = OnBackClickListener { page.pageAction(page.pageKey, "", "back", arrayOf()) }
            }
            val topBar = navigationBar
            if (topBar != null) {
                topBar.id = generateViewId()
                // Full width and 44 units tall through value2px; the body's top is then
                // re-anchored from the parent's top to the bar's bottom.
                addView(
                    topBar, LayoutParams(
                        LayoutParams.MATCH_PARENT, ValueHelper.value2px(44).roundToInt()
                    )
                )
                (bodyView.layoutParams as LayoutParams).apply { topToTop = LayoutParams.UNSET; topToBottom = topBar.id }
            }
        }
    }
}
