package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.app.Application
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class TabBarContainer(
    application: Application,
    private val onOffsetChanged: () -> Unit
) : FrameLayout(application) {
    private val contentContainer = FrameLayout(application)
    private val tabBarContainer = FrameLayout(application)
    private val tabViews = LinkedHashMap<String, View>()
    private var tabBar: TabBarView? = null
    private var tabBarHeight = 0
    private var tabBarVisible = true
    private var tabBarBottomInset: Int = 0
    private var totalBottomInset: Int = 0
    private var currentOffset: Int = 0
    private var selectedKey: String? = null
    private var offsetAnimator: ValueAnimator? = null
    private var animating = false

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
        tabBarContainer.visibility = if (!visible) View.GONE else View.VISIBLE
        updateOffset(targetOffset, true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (tabBarVisible) {
            tabBar?.let { bar ->
                val dispatched = bar.insetView.dispatchTouch(ev, bar.midButtonView)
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
        post { onOffsetChanged() }
    }

    fun setTabBarBottomInset(inset: Int) {
        val safeInset = inset.coerceAtLeast(0)
        if (tabBarBottomInset != safeInset) {
            tabBarBottomInset = safeInset
            tabBar?.setBottomInset(tabBarBottomInset)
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
        tabBar = view as? TabBarView
        tabBar?.setBottomInset(tabBarBottomInset)
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            tabBarContainer.addView(it, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ))
        }
    }

    internal fun updateOffset(value: Int, notify: Boolean) {
        val offset = value.coerceIn(0, totalBottomInset)
        currentOffset = offset
        val contentParams = contentContainer.layoutParams as LayoutParams
        if (contentParams.bottomMargin != offset) {
            contentParams.bottomMargin = offset
            contentContainer.layoutParams = contentParams
        }
        val tabParams = tabBarContainer.layoutParams as LayoutParams
        if (tabParams.height != totalBottomInset) {
            tabParams.height = totalBottomInset
            tabBarContainer.layoutParams = tabParams
        }
        tabBarContainer.translationY = (totalBottomInset - offset).toFloat()
        if (notify) {
            post { onOffsetChanged() }
        }
    }

    private fun cancelOffsetAnimation() {
        offsetAnimator?.removeAllListeners()
        offsetAnimator?.cancel()
        offsetAnimator = null
        if (animating) {
            animating = false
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
