/*
 * Lays out tab pages in a full-size content layer and pins a tab bar strip to the bottom, which it
 * can slide in or out. The strip's height is the bar height plus the bottom inset. currentOffset
 * is kept between 0 and that total, and it sets both the content's bottom margin and how much of
 * the strip shows; updateOffset writes it to the layout. Pages are keyed views, and at most one is
 * visible; while an offset animation runs the others are GONE rather than INVISIBLE, and
 * cancelOffsetAnimation restores them. onOffsetChanged is posted after size changes and after
 * non-animated offset changes.
 */
package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.app.Application
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class TabBarContainer(
    application: Application,
    private val onOffsetChanged: () -> Unit
) : FrameLayout(application) {
    private val contentContainer = FrameLayout(application)
    val tabBarContainer = FrameLayout(application)
    val tabViews = LinkedHashMap<String, View>()
    private var tabBar: TabBarView? = null
    private var tabBarHeight = 0
    var tabBarVisible = true
    private var tabBarBottomInset: Int = 0
    /**
     * Always tabBarHeight plus tabBarBottomInset, both clamped to at least 0; recomputed by the
     * two setters.
     */
    var totalBottomInset: Int = 0
    private var currentOffset: Int = 0
    var selectedKey: String? = null
    var offsetAnimator: ValueAnimator? = null
    /**
     * True while an offset animation runs; selectChild then hides unselected pages with GONE
     * instead of INVISIBLE.
     */
    var animating = false

    init {
        clipChildren = false
        tabBarContainer.clipChildren = false
        tabBarContainer.clipToPadding = false
        addView(contentContainer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        addView(tabBarContainer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            Gravity.BOTTOM
        ))
    }

    fun setTabBarVisible(visible: Boolean, animated: Boolean) {
        val targetOffset = if (visible) totalBottomInset else 0
        if (tabBarVisible == visible && currentOffset == targetOffset) {
            return
        }
        cancelOffsetAnimation()
        tabBarVisible = visible
        // With a zero total there is nothing to slide, so the change is applied at once below.
        if (animated && totalBottomInset > 0) {
            tabBarContainer.visibility = View.VISIBLE
            animating = true
            // 动画期间隐藏非当前选中的视图
            for ((key, view) in tabViews) {
                if (key != selectedKey && view.visibility != View.GONE) {
                    view.visibility = View.GONE
                }
            }
            val animator = ValueAnimator.ofInt(currentOffset, targetOffset)
            animator.duration = 300L
            animator.addUpdateListener { updateOffset(it.animatedValue as Int, false) }
            animator.addListener(OverlayFadeListener(this))
            animator.start()
            offsetAnimator = animator
            return
        }
        // On the immediate path the strip is GONE when hidden, and the offset jumps straight to
        // the target.
        tabBarContainer.visibility = if (!visible) View.GONE else View.VISIBLE
        updateOffset(targetOffset, true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When the bar is shown, its inset view gets each event first, together with the middle
        // button view; if it reports the event handled, the pages never see it.
        if (tabBarVisible) {
            tabBar?.let { bar ->
                val dispatched = bar.insetView.handleTouch(ev, bar.midButtonView)
                if (dispatched) return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == oldw && h == oldh) {
            return
        }
        // Posted rather than called, so the callback runs later on the UI thread, outside the
        // current layout pass.
        post { onOffsetChanged() }
    }

    fun setTabBarBottomInset(inset: Int) {
        val safeInset = inset.coerceAtLeast(0)
        if (tabBarBottomInset != safeInset) {
            tabBarBottomInset = safeInset
            tabBar?.setBottomInset(tabBarBottomInset)
            // Example: bar height 56 and inset 24 give 80; any running animation is cancelled, and
            // the offset snaps to 80 if the bar is visible, else to 0.
            val newTotal = tabBarHeight + tabBarBottomInset
            if (totalBottomInset != newTotal) {
                cancelOffsetAnimation()
                totalBottomInset = newTotal
                updateOffset(if (tabBarVisible) totalBottomInset else 0, true)
            }
        }
    }

    fun setTabBarHeight(height: Int) {
        val safeHeight = height.coerceAtLeast(0)
        if (tabBarHeight != safeHeight) {
            tabBarHeight = safeHeight
            val newTotal = tabBarHeight + tabBarBottomInset
            if (totalBottomInset != newTotal) {
                cancelOffsetAnimation()
                totalBottomInset = newTotal
                updateOffset(if (tabBarVisible) totalBottomInset else 0, true)
            }
        }
    }

    fun setTabBarView(view: View?) {
        tabBarContainer.removeAllViews()
        // A view that is not a TabBarView is still shown but gets no inset updates or touch
        // forwarding.
        tabBar = view as? TabBarView
        tabBar?.setBottomInset(tabBarBottomInset)
        // Detached from any previous parent first, because adding a view that still has a parent
        // throws.
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            tabBarContainer.addView(it, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ))
        }
    }

    /** Adds a tab's page view under [key]; false when the key is taken or the view already has a parent. */
    fun addChild(key: String, view: View): Boolean {
        if (tabViews.containsKey(key) || view.parent != null) {
            return false
        }
        // A page added before it is selected is INVISIBLE, so it keeps its layout but is not
        // drawn.
        view.visibility = if (key == selectedKey) View.VISIBLE else View.INVISIBLE
        contentContainer.addView(view, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        tabViews[key] = view
        return true
    }

    fun removeChild(key: String) {
        val view = tabViews.remove(key) ?: return
        contentContainer.removeView(view)
        // Removing the selected page leaves no selection; the other pages keep their visibility.
        if (selectedKey == key) {
            selectedKey = null
        }
    }

    /** Shows the tab's view under [key] and hides the others; false when there is none. */
    fun selectChild(key: String): Boolean {
        if (!tabViews.containsKey(key)) {
            return false
        }
        selectedKey = key
        for ((viewKey, view) in tabViews) {
            view.visibility = when {
                viewKey == key -> View.VISIBLE
                animating -> View.GONE
                else -> View.INVISIBLE
            }
        }
        return true
    }

    fun destroy() {
        cancelOffsetAnimation()
        tabViews.clear()
        selectedKey = null
        contentContainer.removeAllViews()
        // Passing null empties the strip and clears the bar reference.
        setTabBarView(null)
    }

    internal fun updateOffset(value: Int, animate: Boolean) {
        // Example: total 80 and value 30 give a 30px bottom margin and translationY 50, so the top
        // 30px of the strip show above the bottom edge.
        val offset = value.coerceIn(0, totalBottomInset)
        currentOffset = offset
        val contentParams = contentContainer.layoutParams as LayoutParams
        if (contentParams.bottomMargin != offset) {
            contentParams.bottomMargin = offset
            contentContainer.layoutParams = contentParams
        }
        val tabParams = tabBarContainer.layoutParams as LayoutParams
        // The strip is always sized to the full total; how much of it shows is set by translation,
        // not height.
        if (tabParams.height != totalBottomInset) {
            tabParams.height = totalBottomInset
            tabBarContainer.layoutParams = tabParams
        }
        tabBarContainer.translationY = (totalBottomInset - offset).toFloat()
        // Animation frames pass false, so the callback is not posted for each frame.
        if (animate) {
            post { onOffsetChanged() }
        }
    }

    private fun cancelOffsetAnimation() {
        // Listeners are removed before cancel, so the animator's end callbacks do not run for an
        // interrupted slide.
        offsetAnimator?.removeAllListeners()
        offsetAnimator?.cancel()
        offsetAnimator = null
        if (animating) {
            animating = false
            // Restores unselected pages from GONE to INVISIBLE once no animation is running.
            for ((key, view) in tabViews) {
                if (key != selectedKey) {
                    if (view.visibility != View.INVISIBLE) {
                        view.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
}
