/*
 * Scrolls a single content child vertically, horizontally or on both axes, as the orientation
 * setting chooses, and shows edge glows when pulled or flung past an edge. Touch drags flow
 * through onInterceptTouchEvent and onTouchEvent into dispatchUnconsumedScroll. That method
 * scrolls this view by whatever a nested parent's pre-scroll leaves and offers the rest upward.
 * Flings run on an unbounded OverScroller stepped in computeScroll, where scrollTo's clamping
 * shows when an edge is hit. As a nested parent it lets children scroll first and takes their
 * leftovers and unused flings. The ends of drags, flings and unanimated smooth scrolls are
 * reported through notifyScrollEnd.
 */
package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.OverScroller
import androidx.core.view.NestedScrollingChild3
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A scroll container that scrolls its single content child vertically, horizontally or both, takes part in nested
 * scrolling as child and parent, flings, and reports the end of each scroll gesture.
 */
open class ScrollableView(context: Context) : FrameLayout(context), NestedScrollingParent3, NestedScrollingChild3 {
    /**
     * Declared before the init block, whose isNestedScrollingEnabled assignment goes through the
     * overridden setter into this helper; Kotlin initializes in declaration order, so declared
     * later it would not yet be set there.
     */
    val nestedChildHelper = NestedScrollingChildHelper(this)
    private val nestedParentHelper = NestedScrollingParentHelper(this)
    /**
     * Fling scroller: performFling starts it with no bounds and computeScroll steps it, so its
     * isFinished also tells the touch code whether a fling is still running.
     */
    private val scroller = OverScroller(context)
    /**
     * Obtained on the first touch and recycled when a drag ends or is cancelled; null in between.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Platform touch slop and fling speed limits in px, read once in init.
     */
    private val touchSlop: Int
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int

    // 0: none, 1: vertical, 2: horizontal, 3: both
    private var orientation = 1
    // 1: draw the platform edge effect when pulled past an edge, 0: no edge effect
    private var edgeEffectType = 1
    /**
     * When set, each ACTION_DOWN asks the parent not to intercept the touch stream.
     */
    @JvmField var scrollLocked = false
    /**
     * Set through setAndroidScrollbarDraggable; draggingScrollbar is true only for a gesture that
     * began on the vertical scroll bar while this is on.
     */
    private var scrollbarDraggable = false
    private var draggingScrollbar = false
    /**
     * Told through dispatchScrollEnd when a drag, fling or unanimated smooth scroll ends.
     */
    private var scrollEndListener: UniScrollContainer? = null

    private var isBeingDragged = false
    /**
     * Id of the pointer whose coordinates drive the drag; INVALID_POINTER between gestures.
     */
    private var activePointerId = INVALID_POINTER
    private var lastMotionX = 0
    private var lastMotionY = 0
    /**
     * Out-parameters reused for every nested dispatch: how far the parent moved this view in the
     * window, and how much of a delta was consumed.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    /**
     * Scroller position at the last computeScroll step, so each step scrolls only the distance
     * covered since then.
     */
    private var lastScrollerX = 0
    private var lastScrollerY = 0

    /**
     * One glow per edge, drawn in draw() while not finished.
     */
    private val edgeTop = EdgeEffect(context)
    private val edgeBottom = EdgeEffect(context)
    private val edgeLeft = EdgeEffect(context)
    private val edgeRight = EdgeEffect(context)

    /**
     * Touch slop and fling speeds come scaled for the display; nested scrolling is on from the
     * start and focus goes to children first.
     */
    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity
        isNestedScrollingEnabled = true
        isFocusable = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Without this the framework may skip draw() for the group, and the edge glows painted
        // there would never show.
        setWillNotDraw(false)
    }

    /**
     * Orientation 0 turns off all touch handling; the scroll bars are re-applied for the axes of
     * the new value.
     */
    fun setScrollOrientation(value: Int) {
        orientation = value
        applyScrollbars()
    }

    /**
     * Axes as ViewCompat flags, used both to start nested scrolls and to accept a child's;
     * orientation 3 gives vertical and horizontal together.
     */
    fun getScrollAxes(): Int {
        var axes = ViewCompat.SCROLL_AXIS_NONE
        if (canScrollVerticallyAxis()) axes = axes or ViewCompat.SCROLL_AXIS_VERTICAL
        if (canScrollHorizontallyAxis()) axes = axes or ViewCompat.SCROLL_AXIS_HORIZONTAL
        return axes
    }

    fun setOnScrollEndListener(listener: UniScrollContainer?) {
        scrollEndListener = listener
    }

    fun getEdgeEffectType(): Int = edgeEffectType

    fun setEdgeEffectType(type: Int) {
        edgeEffectType = type
        // Type 0 ends every glow at once, so none stays on screen after edge effects are turned
        // off.
        if (type == 0) {
            edgeTop.finish()
            edgeBottom.finish()
            edgeLeft.finish()
            edgeRight.finish()
        }
    }

    // While locked the scroll view keeps its parents from taking over its touch stream.
    fun setScrollControlLocked(locked: Boolean) {
        scrollLocked = locked
        // Only unlocking is pushed to the parent here; locking takes effect at the next
        // ACTION_DOWN.
        if (!locked) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
    }

    private var scrollbarVisible = false

    fun setScrollbarVisible(visible: Boolean) {
        scrollbarVisible = visible
        applyScrollbars()
    }

    // the scroll bars follow the axes the view scrolls on
    private fun applyScrollbars() {
        isVerticalScrollBarEnabled = scrollbarVisible && canScrollVerticallyAxis()
        isHorizontalScrollBarEnabled = scrollbarVisible && canScrollHorizontallyAxis()
        // Shows the bars briefly so the change is visible at once.
        awakenScrollBars()
    }

    fun isScrollbarDraggable(): Boolean = scrollbarDraggable

    /**
     * A draggable bar is kept from fading out, so it stays there to be grabbed.
     */
    fun setAndroidScrollbarDraggable(draggable: Boolean) {
        scrollbarDraggable = draggable
        if (draggable) {
            isScrollbarFadingEnabled = false
        } else {
            isScrollbarFadingEnabled = true
        }
    }

    private fun canScrollVerticallyAxis() = orientation == 1 || orientation == 3

    private fun canScrollHorizontallyAxis() = orientation == 2 || orientation == 3

    /**
     * Width the content needs: the first child's measured width plus its horizontal margins, or 0
     * with no child; only child 0 counts.
     */
    private fun contentWidth(): Int {
        val child = getChildAt(0) ?: return 0
        val params = child.layoutParams as? LayoutParams
        return child.measuredWidth + (params?.leftMargin ?: 0) + (params?.rightMargin ?: 0)
    }

    private fun contentHeight(): Int {
        val child = getChildAt(0) ?: return 0
        val params = child.layoutParams as? LayoutParams
        return child.measuredHeight + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
    }

    /**
     * The running smooth-scroll animation, cancelled by the next smoothScrollBy.
     */
    var currentAnimator: ValueAnimator? = null

    // How far the content can scroll vertically.
    fun getScrollRange(): Int = getMaxScrollY()

    /**
     * Moves by (dx, dy) from where the view is now, clamped by scrollTo. Unanimated, it jumps and
     * reports the scroll end at once. Animated, it runs 250 ms, each frame going to the start plus
     * the fraction of the delta: dy 300 at fraction 0.5 goes to startY + 150.
     */
    fun smoothScrollBy(dx: Int, dy: Int, animated: Boolean) {
        // A running animation is stopped first; left running, it would keep writing positions
        // computed from its own start.
        currentAnimator?.cancel()
        if (!animated) {
            scrollBy(dx, dy)
            onAnimationFinished()
            return
        }
        val startX = scrollX
        val startY = scrollY
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 250L
        animator.addUpdateListener {
            val fraction = it.animatedValue as Float
            scrollTo(startX + (dx * fraction).toInt(), startY + (dy * fraction).toInt())
        }
        animator.addListener(FadeAnimatorListener(Ref.BooleanRef(), this, true))
        currentAnimator = animator
        animator.start()
    }

    /**
     * Overridable hook run when a smooth scroll finishes; the base version reports the scroll end.
     */
    open fun onAnimationFinished() {
        notifyScrollEnd()
    }

    private fun getMaxScrollX(): Int = max(0, contentWidth() - (width - paddingLeft - paddingRight))

    /**
     * Content height minus the padded inner height, never below 0: content 1500, height 800 and
     * padding 20 top and bottom give 1500 - 760 = 740.
     */
    private fun getMaxScrollY(): Int = max(0, contentHeight() - (height - paddingTop - paddingBottom))

    override fun computeVerticalScrollRange(): Int {
        val extent = height - paddingTop - paddingBottom
        // With no child the range equals the extent, so the bar fills its track, as it also does
        // when the content is shorter than the view.
        return if (childCount == 0) extent else max(extent, contentHeight())
    }

    override fun computeHorizontalScrollRange(): Int {
        val extent = width - paddingLeft - paddingRight
        return if (childCount == 0) extent else max(extent, contentWidth())
    }

    override fun computeVerticalScrollOffset(): Int = max(0, scrollY)

    override fun computeHorizontalScrollOffset(): Int = max(0, scrollX)

    override fun computeVerticalScrollExtent(): Int = height - paddingTop - paddingBottom

    override fun computeHorizontalScrollExtent(): Int = width - paddingLeft - paddingRight

    /**
     * Every scroll goes through here: each axis is clamped to 0..max and a disabled axis is pinned
     * to 0, so scrollBy, drags, flings and animations can't leave the content range; super is
     * skipped when nothing changes.
     */
    override fun scrollTo(x: Int, y: Int) {
        val clampedX = if (canScrollHorizontallyAxis()) x.coerceIn(0, getMaxScrollX()) else 0
        val clampedY = if (canScrollVerticallyAxis()) y.coerceIn(0, getMaxScrollY()) else 0
        if (clampedX != scrollX || clampedY != scrollY) {
            super.scrollTo(clampedX, clampedY)
        }
    }

    /**
     * False on a disabled axis and at the clamped edges; parents and nested-scroll code consult
     * this before handing over a drag.
     */
    override fun canScrollVertically(direction: Int): Boolean {
        if (!canScrollVerticallyAxis()) return false
        return if (direction < 0) scrollY > 0 else scrollY < getMaxScrollY()
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        if (!canScrollHorizontallyAxis()) return false
        return if (direction < 0) scrollX > 0 else scrollX < getMaxScrollX()
    }

    // Children keep the place their own layout gave them; only the scroll position is kept in range.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // If any visible child has never been laid out, FrameLayout lays out all children once and
        // the loop stops. Otherwise each child keeps its left and top and takes its new measured
        // size.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (!child.isLaidOut) {
                super.onLayout(changed, left, top, right, bottom)
                break
            }
            child.layout(child.left, child.top, child.left + child.measuredWidth, child.top + child.measuredHeight)
        }
        // Re-clamps the scroll position, since the content may have shrunk below the current
        // offset.
        scrollTo(scrollX, scrollY)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Orientation 0 never takes the touch stream from children.
        if (orientation == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionX = ev.x.toInt()
                lastMotionY = ev.y.toInt()
                activePointerId = ev.getPointerId(0)
                initOrResetVelocityTracker()
                velocityTracker?.addMovement(ev)
                // Updates the scroller so isFinished tells whether a fling is still moving;
                // touching a moving fling starts a drag at once, which catches the content.
                scroller.computeScrollOffset()
                isBeingDragged = !scroller.isFinished
                if (isBeingDragged) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Locked: the parent is barred from intercepting from the first event on.
                if (scrollLocked) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // A touch on the scroll bar is taken at once, before children see any move.
                draggingScrollbar = scrollbarDraggable && isOnScrollbar(ev.x, ev.y)
                if (draggingScrollbar) return true
                // The nested scroll starts on DOWN with the axes this view scrolls on, so a parent
                // is found before the drag begins.
                startNestedScroll(getScrollAxes(), ViewCompat.TYPE_TOUCH)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = ev.findPointerIndex(activePointerId)
                // The active pointer isn't in this event, so the current decision stands.
                if (index == -1) return isBeingDragged
                val x = ev.getX(index).toInt()
                val y = ev.getY(index).toInt()
                val dx = abs(x - lastMotionX)
                val dy = abs(y - lastMotionY)
                // An axis wins once its move passes touch slop and is the larger one, with ties
                // going to vertical. With slop 8 and both axes on, dx 20 and dy 20 start a
                // vertical drag, and dx 20 and dy 5 a horizontal one.
                val verticalDrag = canScrollVerticallyAxis() && dy > touchSlop && (dy >= dx || !canScrollHorizontallyAxis())
                val horizontalDrag = canScrollHorizontallyAxis() && dx > touchSlop && (dx > dy || !canScrollVerticallyAxis())
                if (verticalDrag || horizontalDrag) {
                    isBeingDragged = true
                    lastMotionX = x
                    lastMotionY = y
                    initVelocityTrackerIfNotExists()
                    velocityTracker?.addMovement(ev)
                    // From here on the parent can't take the drag away.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isBeingDragged = false
                activePointerId = INVALID_POINTER
                recycleVelocityTracker()
                stopNestedScroll(ViewCompat.TYPE_TOUCH)
            }
            MotionEvent.ACTION_POINTER_UP -> onSecondaryPointerUp(ev)
        }
        // True hands the rest of the gesture to onTouchEvent.
        return isBeingDragged
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (orientation == 0) return false
        initVelocityTrackerIfNotExists()
        // A copy of the event for the velocity tracker, recycled on every way out of this method.
        val vtev = MotionEvent.obtain(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Without content there is nothing to scroll; false lets the touch go elsewhere.
                if (childCount == 0) {
                    vtev.recycle()
                    return false
                }
                // Touching a running fling stops it and ends its non-touch nested scroll.
                if (!scroller.isFinished) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    scroller.abortAnimation()
                    stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
                }
                lastMotionX = ev.x.toInt()
                lastMotionY = ev.y.toInt()
                activePointerId = ev.getPointerId(0)
                draggingScrollbar = scrollbarDraggable && isOnScrollbar(ev.x, ev.y)
                startNestedScroll(getScrollAxes(), ViewCompat.TYPE_TOUCH)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = ev.findPointerIndex(activePointerId)
                if (index != -1) {
                    val x = ev.getX(index).toInt()
                    val y = ev.getY(index).toInt()
                    if (draggingScrollbar) {
                        dragScrollbarTo(ev.getY(index))
                    } else {
                        // Deltas are last minus current, so moving the finger up gives a positive
                        // deltaY and raises scrollY; a disabled axis gives 0.
                        var deltaX = if (canScrollHorizontallyAxis()) lastMotionX - x else 0
                        var deltaY = if (canScrollVerticallyAxis()) lastMotionY - y else 0
                        // When the slop is first passed it is taken off the delta, so the content
                        // doesn't jump: last y 100, y 80 and slop 8 give deltaY 20, cut to 12.
                        if (!isBeingDragged && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                            parent?.requestDisallowInterceptTouchEvent(true)
                            isBeingDragged = true
                            if (deltaX > 0) deltaX -= touchSlop else if (deltaX < 0) deltaX += touchSlop
                            if (deltaY > 0) deltaY -= touchSlop else if (deltaY < 0) deltaY += touchSlop
                        }
                        if (isBeingDragged) {
                            scrollConsumed[0] = 0
                            scrollConsumed[1] = 0
                            // A nested parent first takes what it wants of the delta; only the
                            // rest scrolls this view.
                            if (dispatchNestedPreScroll(deltaX, deltaY, scrollConsumed, scrollOffset, ViewCompat.TYPE_TOUCH)) {
                                deltaX -= scrollConsumed[0]
                                deltaY -= scrollConsumed[1]
                            }
                            // The parent may have moved this view on screen; the recorded point is
                            // shifted by that offset so the next delta doesn't count it again.
                            lastMotionX = x - scrollOffset[0]
                            lastMotionY = y - scrollOffset[1]
                            scrollConsumed[0] = 0
                            scrollConsumed[1] = 0
                            // Scrolls this view, then offers what it couldn't take to the nested
                            // parent; what neither used pulls the edge glows.
                            dispatchUnconsumedScroll(deltaX, deltaY, ViewCompat.TYPE_TOUCH, scrollConsumed)
                            pullEdges(deltaX - scrollConsumed[0], deltaY - scrollConsumed[1], ev.getX(index), ev.getY(index))
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val tracker = velocityTracker
                if (isBeingDragged && tracker != null) {
                    tracker.addMovement(vtev)
                    // Velocities in px per second, capped at the platform maximum and negated so
                    // they follow scroll direction, not finger direction; a disabled axis gives 0.
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    val vx = if (canScrollHorizontallyAxis()) -tracker.getXVelocity(activePointerId).toInt() else 0
                    val vy = if (canScrollVerticallyAxis()) -tracker.getYVelocity(activePointerId).toInt() else 0
                    // Below the minimum fling speed on both axes, the drag ends with no fling and
                    // the scroll end is reported now.
                    if (abs(vx) >= minFlingVelocity || abs(vy) >= minFlingVelocity) {
                        // A parent that takes the pre-fling owns it; otherwise the parent is told
                        // the fling is consumed and this view flings.
                        if (!dispatchNestedPreFling(vx.toFloat(), vy.toFloat())) {
                            dispatchNestedFling(vx.toFloat(), vy.toFloat(), true)
                            performFling(vx, vy)
                        }
                    } else {
                        notifyScrollEnd()
                    }
                } else if (draggingScrollbar) {
                    notifyScrollEnd()
                }
                // endDrag recycles the tracker, so the addMovement after the when does nothing for
                // this event.
                endDrag()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag still reports its end.
                if (isBeingDragged) notifyScrollEnd()
                endDrag()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A new finger takes over the drag from its own position.
                val index = ev.actionIndex
                lastMotionX = ev.getX(index).toInt()
                lastMotionY = ev.getY(index).toInt()
                activePointerId = ev.getPointerId(index)
            }
            MotionEvent.ACTION_POINTER_UP -> onSecondaryPointerUp(ev)
        }
        velocityTracker?.addMovement(vtev)
        vtev.recycle()
        // Every other event is consumed, so the rest of the gesture keeps arriving here.
        return true
    }

    /**
     * Resets the drag state, ends the touch nested scroll and releases any pulled glow so it eases
     * back.
     */
    private fun endDrag() {
        isBeingDragged = false
        draggingScrollbar = false
        activePointerId = INVALID_POINTER
        recycleVelocityTracker()
        stopNestedScroll(ViewCompat.TYPE_TOUCH)
        edgeTop.onRelease()
        edgeBottom.onRelease()
        edgeLeft.onRelease()
        edgeRight.onRelease()
        postInvalidateOnAnimation()
    }

    private fun isOnScrollbar(x: Float, y: Float): Boolean {
        if (!canScrollVerticallyAxis() || !isVerticalScrollBarEnabled || getMaxScrollY() <= 0) return false
        // The hit zone is a full-height strip at the right edge, as wide as the scroll bar or
        // twice the touch slop, whichever is larger.
        return x >= width - max(verticalScrollbarWidth, touchSlop * 2) && y >= 0 && y <= height
    }

    private fun dragScrollbarTo(y: Float) {
        // Maps the finger's y in the padded track to the same fraction of the scroll range: height
        // 1000, no padding, y 250 and max 3000 give 0.25 and scrollY 750. The track is kept at
        // least 1 so the division never divides by 0.
        val track = (height - paddingTop - paddingBottom).coerceAtLeast(1)
        val fraction = ((y - paddingTop) / track).coerceIn(0f, 1f)
        scrollTo(scrollX, (fraction * getMaxScrollY()).toInt())
        awakenScrollBars()
    }

    /**
     * overX and overY are what the drag couldn't scroll; a glow is pulled only toward an edge the
     * view already sits at. The pull is that amount as a fraction of the view's size, and the
     * finger's spot along the edge places the glow.
     */
    private fun pullEdges(overX: Int, overY: Int, x: Float, y: Float) {
        if (edgeEffectType != 1 || overScrollMode == OVER_SCROLL_NEVER) return
        if (overY < 0 && scrollY <= 0) {
            edgeTop.onPull(-overY.toFloat() / height, x / width)
        } else if (overY > 0 && scrollY >= getMaxScrollY()) {
            edgeBottom.onPull(overY.toFloat() / height, 1f - x / width)
        }
        if (overX < 0 && scrollX <= 0) {
            edgeLeft.onPull(-overX.toFloat() / width, 1f - y / height)
        } else if (overX > 0 && scrollX >= getMaxScrollX()) {
            edgeRight.onPull(overX.toFloat() / width, y / height)
        }
        if (!edgeTop.isFinished || !edgeBottom.isFinished || !edgeLeft.isFinished || !edgeRight.isFinished) {
            postInvalidateOnAnimation()
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Glows are drawn over the content: each is moved into the scrolled canvas at its edge and
        // rotated to face inward, and another frame is asked for while any still animates.
        if (edgeEffectType != 1) return
        var invalidate = false
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (!edgeTop.isFinished) {
            val save = canvas.save()
            canvas.translate((scrollX + paddingLeft).toFloat(), min(0, scrollY).toFloat())
            edgeTop.setSize(w, h)
            invalidate = edgeTop.draw(canvas) or invalidate
            canvas.restoreToCount(save)
        }
        if (!edgeBottom.isFinished) {
            val save = canvas.save()
            canvas.translate((scrollX - w - paddingLeft).toFloat(), (max(getMaxScrollY(), scrollY) + height).toFloat())
            canvas.rotate(180f, w.toFloat(), 0f)
            edgeBottom.setSize(w, h)
            invalidate = edgeBottom.draw(canvas) or invalidate
            canvas.restoreToCount(save)
        }
        if (!edgeLeft.isFinished) {
            val save = canvas.save()
            canvas.translate(min(0, scrollX).toFloat(), (scrollY + height - paddingBottom).toFloat())
            canvas.rotate(270f)
            edgeLeft.setSize(h, w)
            invalidate = edgeLeft.draw(canvas) or invalidate
            canvas.restoreToCount(save)
        }
        if (!edgeRight.isFinished) {
            val save = canvas.save()
            canvas.translate((max(getMaxScrollX(), scrollX) + width).toFloat(), (scrollY + paddingTop).toFloat())
            canvas.rotate(90f)
            edgeRight.setSize(h, w)
            invalidate = edgeRight.draw(canvas) or invalidate
            canvas.restoreToCount(save)
        }
        if (invalidate) postInvalidateOnAnimation()
    }

    open fun performFling(velocityX: Int, velocityY: Int) {
        // The fling runs with no bounds; computeScroll clamps through scrollTo and stops the
        // scroller at the first edge it can't pass.
        if (childCount == 0) return
        val vx = if (canScrollHorizontallyAxis()) velocityX else 0
        val vy = if (canScrollVerticallyAxis()) velocityY else 0
        // A non-touch nested scroll is started so parents share in the fling's movement.
        startNestedScroll(getScrollAxes(), ViewCompat.TYPE_NON_TOUCH)
        // The scroller starts from the current position, so computeScroll's first delta is
        // measured from here.
        lastScrollerX = scrollX
        lastScrollerY = scrollY
        scroller.fling(scrollX, scrollY, vx, vy, Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
        postInvalidateOnAnimation()
    }

    // Scrolls this view by what the nested pre-scroll left over, then offers the rest to the nested parent.
    fun dispatchUnconsumedScroll(dx: Int, dy: Int, type: Int, consumed: IntArray) {
        // consumed is added to, not overwritten, so callers can pass an array already holding a
        // parent's share. With scrollY 690, max 700 and dy 30, this view takes 10 and passes 10
        // consumed and 20 unconsumed to its parent.
        val oldX = scrollX
        val oldY = scrollY
        scrollTo(scrollX + dx, scrollY + dy)
        val consumedX = scrollX - oldX
        val consumedY = scrollY - oldY
        consumed[0] += consumedX
        consumed[1] += consumedY
        nestedChildHelper.dispatchNestedScroll(consumedX, consumedY, dx - consumedX, dy - consumedY, null, type, consumed)
    }

    /**
     * Each frame while the fling moves, the step's delta goes to the parent's pre-scroll, then
     * this view, then the parent's scroll.
     */
    override fun computeScroll() {
        if (scroller.isFinished) return
        scroller.computeScrollOffset()
        val x = scroller.currX
        val y = scroller.currY
        var dx = x - lastScrollerX
        var dy = y - lastScrollerY
        lastScrollerX = x
        lastScrollerY = y
        scrollConsumed[0] = 0
        scrollConsumed[1] = 0
        if (dispatchNestedPreScroll(dx, dy, scrollConsumed, null, ViewCompat.TYPE_NON_TOUCH)) {
            dx -= scrollConsumed[0]
            dy -= scrollConsumed[1]
        }
        scrollConsumed[0] = 0
        scrollConsumed[1] = 0
        dispatchUnconsumedScroll(dx, dy, ViewCompat.TYPE_NON_TOUCH, scrollConsumed)
        val leftX = dx - scrollConsumed[0]
        val leftY = dy - scrollConsumed[1]
        // Anything neither this view nor a parent could take means the fling hit an edge: the glow
        // there absorbs the current speed and the fling stops.
        if (leftX != 0 || leftY != 0) {
            if (edgeEffectType == 1 && overScrollMode != OVER_SCROLL_NEVER) {
                val velocity = scroller.currVelocity.toInt()
                if (leftY < 0) edgeTop.onAbsorb(velocity) else if (leftY > 0) edgeBottom.onAbsorb(velocity)
                if (leftX < 0) edgeLeft.onAbsorb(velocity) else if (leftX > 0) edgeRight.onAbsorb(velocity)
            }
            scroller.abortAnimation()
        }
        if (!scroller.isFinished) {
            postInvalidateOnAnimation()
        } else {
            // The frame in which the fling ends also ends its nested scroll and reports the scroll
            // end.
            stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
            notifyScrollEnd()
        }
    }

    private fun notifyScrollEnd() {
        scrollEndListener?.dispatchScrollEnd()
    }

    /**
     * If the lifted finger was the active one, the other of the first two pointers takes over and
     * the velocity history is dropped, so the switch doesn't read as a fling.
     */
    private fun onSecondaryPointerUp(ev: MotionEvent) {
        val pointerIndex = ev.actionIndex
        if (ev.getPointerId(pointerIndex) == activePointerId) {
            val newIndex = if (pointerIndex == 0) 1 else 0
            lastMotionX = ev.getX(newIndex).toInt()
            lastMotionY = ev.getY(newIndex).toInt()
            activePointerId = ev.getPointerId(newIndex)
            velocityTracker?.clear()
        }
    }

    private fun initOrResetVelocityTracker() {
        val tracker = velocityTracker
        if (tracker == null) velocityTracker = VelocityTracker.obtain() else tracker.clear()
    }

    private fun initVelocityTrackerIfNotExists() {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    // NestedScrollingChild3

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedChildHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = nestedChildHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int, type: Int): Boolean = nestedChildHelper.startNestedScroll(axes, type)

    override fun stopNestedScroll(type: Int) = nestedChildHelper.stopNestedScroll(type)

    override fun hasNestedScrollingParent(type: Int): Boolean = nestedChildHelper.hasNestedScrollingParent(type)

    override fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
        offsetInWindow: IntArray?, type: Int, consumed: IntArray
    ) = nestedChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed)

    override fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int
    ): Boolean = nestedChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean =
        nestedChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        nestedChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        nestedChildHelper.dispatchNestedPreFling(velocityX, velocityY)

    // NestedScrollingParent3

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean =
        (getScrollAxes() and axes) != 0

    /**
     * Accepting a child's nested scroll starts this view's own on the shared axes, so the chain
     * reaches further ancestors.
     */
    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        nestedParentHelper.onNestedScrollAccepted(child, target, axes, type)
        startNestedScroll(axes and getScrollAxes(), type)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        nestedParentHelper.onStopNestedScroll(target, type)
        stopNestedScroll(type)
    }

    override fun onNestedScroll(
        target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        // A child's leftovers scroll this view, and what this view can't take goes on to its own
        // parent.
        dispatchUnconsumedScroll(dxUnconsumed, dyUnconsumed, type, consumed)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        dispatchUnconsumedScroll(dxUnconsumed, dyUnconsumed, type, IntArray(2))
    }

    /**
     * The pre-scroll goes straight up with nothing taken here, so the child scrolls before this
     * view does.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        dispatchNestedPreScroll(dx, dy, consumed, null, type)
    }

    /**
     * A fling the child didn't use becomes this view's own: the parent is told it is consumed and
     * true is returned.
     */
    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        if (!consumed) {
            dispatchNestedFling(velocityX, velocityY, true)
            performFling(velocityX.toInt(), velocityY.toInt())
            return true
        }
        return false
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean =
        dispatchNestedPreFling(velocityX, velocityY)

    override fun getNestedScrollAxes(): Int = nestedParentHelper.nestedScrollAxes

    companion object {
        private const val INVALID_POINTER = -1

        /**
         * Stops a running fling without reporting a scroll end, unlike a fling that runs out on
         * its own.
         */
        fun stopFling(view: ScrollableView) {
            if (!view.scroller.isFinished) {
                view.scroller.abortAnimation()
                view.stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
            }
        }
    }
}
