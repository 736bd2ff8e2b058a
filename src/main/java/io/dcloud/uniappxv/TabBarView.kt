/*
 * A bottom tab bar laid out vertically: a thin divider above a horizontal container of tab item
 * views, with an optional middle button placed between the visible tabs. render(config) is the
 * entry point. It updates the icon font, resizes the item list, binds the background, the divider
 * and each item, places the middle button, and rebuilds the container's children only when their
 * order is wrong. setTabCount creates new item views without attaching them; render's order check
 * adds them. destroy resets every item, marks the middle button disposed and cancels the
 * background's pending request.
 */
package io.dcloud.uniappxv

import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal class TabBarView(
    application: Application,
    val pageContext: AppRuntime,
    val onTabClick: ((Int) -> Unit),
    val onMidButtonClick: (() -> Unit)
) : LinearLayout(application) {
    val backgroundDrawable = BackgroundDrawable(pageContext)
    val dividerView = View(application)
    val tabContainer = LinearLayout(application)
    val tabItemViews = ArrayList<TabBarItemView>()
    var midButtonView: TabBarMidView? = null
    val insetView = ClickTouchDetector(application)
    var iconFontSource: String? = null
        set(value) {
            // The setter returns early for an unchanged value, so the typeface is not rebuilt. A
            // null or empty value gives a null typeface and no warning.
            if (value == field) {
                return
            }
            field = value
            val resolvedSource = value?.takeIf { it.isNotEmpty() }
            iconFontTypeface = resolvedSource
                ?.let { source -> pageContext.environment.resolveUrl(source, false) }
                ?.let(TypefaceManager::createTypeface)
            if (!value.isNullOrEmpty() && iconFontTypeface == null) {
                UniLog.w("UniTabBarView", "iconfont load failed: source=$value")
            }
        }
    var iconFontTypeface: Typeface? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.BOTTOM
        clipChildren = false
        clipToPadding = false
        background = backgroundDrawable
        // The divider is kept at least 1 px; for example, if value2px(1f) rounds to 0, the height
        // is still 1.
        val dividerHeight = ValueHelper.value2px(1f).roundToInt().coerceAtLeast(1)
        addView(dividerView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dividerHeight
        ))
        // Only the drawn height is halved; the layout still reserves dividerHeight.
        dividerView.scaleY = 0.5f
        tabContainer.orientation = HORIZONTAL
        tabContainer.gravity = Gravity.BOTTOM
        tabContainer.clipChildren = false
        tabContainer.clipToPadding = false
        // A height of 0 with weight 1 makes the container take all the height left after the
        // divider and padding.
        addView(tabContainer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
    }

    private fun getOrCreateMidButtonView(): TabBarMidView {
        return midButtonView ?: TabBarMidView(context, pageContext, onMidButtonClick).also {
            midButtonView = it
        }
    }

    fun setTabCount(count: Int) {
        // Each removed view is marked hidden, has its revision bumped, and has its image, typeface
        // and click listener cleared before it leaves the container.
        while (tabItemViews.size > count) {
            val view = tabItemViews.removeAt(tabItemViews.lastIndex).also {
                it.hidden = true
                it.revision += 1L
                it.lastImageUrl = null
                it.tabImageView.setController(null)
                it.tabTextView.setTypeface(null)
                it.setOnClickListener(null)
            }
            tabContainer.removeView(view)
        }
        while (tabItemViews.size < count) {
            // start is captured per view, so the third view created always reports index 2 to
            // onTabClick.
            val start = tabItemViews.size
            val view = TabBarItemView(context, pageContext).apply {
                setOnClickListener {
                    onTabClick(start)
                }
            }
            tabItemViews.add(view)
            view.layoutParams = LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1f
            )
        }
    }

    fun setBottomInset(value: Int) {
        // Negative insets clamp to 0, and an unchanged value skips a redundant setPadding.
        val bottomInset = value.coerceAtLeast(0)
        if (paddingBottom == bottomInset) {
            return
        }
        setPadding(paddingLeft, paddingTop, paddingRight, bottomInset)
    }

    fun render(config: TabBarConfig) {
        iconFontSource = config.style.iconFontSrc
        setTabCount(config.items.size)
        backgroundDrawable.bind(config.style)
        dividerView.setBackgroundColor(
            ColorGradientUtils.parseColor(config.style.borderColor, Color.BLACK)
        )
        val midButton = config.style.midButton
        var midButtonIndex = -1
        config.items.forEachIndexed { index, item ->
            tabItemViews[index].visibility = if (item.visible) View.VISIBLE else View.GONE
            // Relies on setTabCount having run first, so every item index exists. Hidden items are
            // bound as well.
            tabItemViews[index].bindItem(item, config.style, index == config.selectedIndex, iconFontTypeface)
        }
        if (midButton != null) {
            val visibleItemCount = config.items.count { it.visible }
            // The middle button is placed only for a nonzero, even visible count. Example:
            // visibility [T, F, T, T, T] gives a count of 4 and a position of 2. The second
            // visible item is index 2, so midButtonIndex is 3. Because visibleIndex only grows,
            // later items cannot match again.
            if (visibleItemCount != 0 && visibleItemCount % 2 == 0) {
                val midButtonPosition = visibleItemCount / 2
                var visibleIndex = 0
                config.items.forEachIndexed { index, item ->
                    if (item.visible) {
                        visibleIndex += 1
                        if (visibleIndex == midButtonPosition) {
                            midButtonIndex = index + 1
                            return@forEachIndexed
                        }
                    }
                }
            }
        }
        // The middle view is created lazily, reused across renders, and sized from widthDp and
        // heightDp clamped to at least 0.
        val midButtonView = if (midButton != null && midButtonIndex >= 0) {
            getOrCreateMidButtonView().apply {
                visibility = View.VISIBLE
                layoutParams = LayoutParams(
                    ValueHelper.value2px(midButton.widthDp).roundToInt().coerceAtLeast(0),
                    ValueHelper.value2px(midButton.heightDp).roundToInt().coerceAtLeast(0)
                ).apply {
                    gravity = Gravity.BOTTOM
                }
                bindItem(midButton, config.style, iconFontTypeface)
            }
        } else {
            // If the hidden view is still in the container, the child-count check below fails and
            // the rebuild removes it.
            this.midButtonView?.visibility = View.GONE
            null
        }
        val midButtonVisible = midButtonView != null && midButtonIndex in 0..tabItemViews.size
        val expectedChildCount = tabItemViews.size + if (midButtonVisible) 1 else 0
        // Each slot is compared by identity. Example: with 4 items and the middle button at 2, the
        // expected order is t0, t1, mid, t2, t3, so slot 3 maps to item 2.
        val currentOrderMatches = tabContainer.childCount == expectedChildCount &&
            (0 until expectedChildCount).all { index ->
                val expectedView = if (midButtonVisible && index == midButtonIndex) {
                    midButtonView
                } else {
                    val itemIndex = index - if (midButtonVisible && index > midButtonIndex) 1 else 0
                    tabItemViews[itemIndex]
                }
                tabContainer.getChildAt(index) === expectedView
            }
        if (!currentOrderMatches) {
            tabContainer.removeAllViews()
            tabItemViews.forEachIndexed { index, view ->
                if (midButtonVisible && index == midButtonIndex) {
                    tabContainer.addView(midButtonView)
                }
                tabContainer.addView(view)
            }
            // An index equal to the item count means "after the last item", which the loop above
            // never reaches.
            if (midButtonVisible && midButtonIndex == tabItemViews.size) {
                tabContainer.addView(midButtonView)
            }
        }
    }

    fun destroy() {
        // Detaching and resetting the items comes first; clearing the container then also removes
        // the middle button. The cancelled flag is set before the pending request is cancelled.
        setTabCount(0)
        midButtonView?.disposed = true
        tabContainer.removeAllViews()
        backgroundDrawable.cancelled = true
        backgroundDrawable.requestHandle?.cancel()
    }
}
