/*
 * Backs a native scroll view element by keeping attribute values in its own fields, pushing them
 * to the current widget in scrollView when one exists, and answering reads from the widget first
 * with the stored fields as fallback. createNativeView builds a UniScrollContainer.
 * attachScrollView may later wrap that container in a RefreshScrollView for pull-to-refresh or
 * sticky headers, replacing both scrollView and the view in its parent. updateRefresher then
 * registers one refresh header according to refresherStyle, and applyRefreshTriggered pushes the
 * requested refreshing state once the refresh view is laid out. Because scrollView changes type,
 * most setters cast with as? and change only the stored field, or nothing, when the cast fails.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewAssociativeContainerType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewDirectionType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewRefresherStyleType
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollEventDetail
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.ui.scrollview.RefreshScrollView
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.LinkedHashSet
import kotlin.math.roundToInt

/**
 * Registers itself as scroll target and parent nested scroll listener of the inner container, so
 * scroll callbacks from that container come back to this object.
 */
class UniNativeScrollViewImpl(
    nodeId: Int,
    page: UniPageImpl2
) : NativeContainerView(nodeId, page), UniNativeScrollView, ScrollListener, NestedScrollListener {
    /**
     * Holds either the bare UniScrollContainer or, after attachScrollView, the RefreshScrollView
     * wrapping it; null until createNativeView.
     */
    var scrollView: ScrollableView2? = null
    /**
     * Read at the moment scrollTop, scrollLeft or scrollToElement issues a scroll, so it must be
     * set before those calls to affect them.
     */
    var scrollAnimated: Boolean = false
    /**
     * Requested offset in dp, reported by getAnyAttribute only while no widget exists; afterwards
     * the live scrollY is reported instead.
     */
    var pendingScrollTop: Float = 0f
    var pendingScrollLeft: Float = 0f
    /**
     * Kept so createNativeView can apply a value set before the widget existed.
     */
    var scrollbarDraggable: Boolean = false
    /**
     * Decides in createNativeView and attachScrollView whether the container gets wrapped for
     * pull-to-refresh.
     */
    var refresherEnabled: Boolean = false
    /**
     * Wrapper around a refresher-slot child's Android view; once it is created refresherView is
     * cleared, so only one of the two holds the slot child.
     */
    var refresherHolder: RefreshContainerView? = null
    /**
     * Slot child still waiting to be wrapped; it stays here while its Android view is null so a
     * later updateRefresher can retry.
     */
    var refresherView: UniNativeBaseView? = null
    var stickyFlag: Boolean = false
    // 0: 默认(黑色), 1: 白色, 2: 使用refresher插槽
    var refresherStyle: Int = 0
    /**
     * Explicit ring color; null lets updateRefresher pick black for style 0 and white for style 1.
     */
    var refresherColorAndroid: Int? = null
    /**
     * Background of the refresh area; refresherBackground stores null when it receives 0.
     */
    var refresherBackgroundColor: Int? = null
    /**
     * null means refresher-triggered was never set, and then applyRefreshTriggered and
     * updateRefreshing do nothing.
     */
    var refresherTriggered: Boolean? = null
    /**
     * Built-in header registered as refresh listener: a RefreshSpacerView for style 2 without slot
     * content, otherwise a RingRefreshHeader or MaterialRefreshHeader.
     */
    var refresherIndicator: BaseRefreshLayout? = null
    /**
     * Trigger distance in dp, converted to px whenever a RefreshScrollView is configured.
     */
    var refresherThresholdDp: Float = 45.0f
    /**
     * A non-positive value means no explicit limit; with a spacer header this leads to a drag rate
     * of 2.5.
     */
    var refresherMaxDragDp: Float = -1.0f
    // 1: 纵向, 2: 横向, 3: 双向
    var scrollDirection: Int = 1
    /**
     * Last selector passed to scrollIntoView, echoed back by getAnyAttribute.
     */
    var scrollIntoViewId: String = ""
    /**
     * Scratch objects reused by scrollToElement; each call resets and overwrites them, so they
     * carry nothing between calls.
     */
    val elementMatrix: Matrix = Matrix()
    val elementRect: Rect = Rect()
    val elementRectF: RectF = RectF()
    /**
     * Remembered so a widget created or wrapped later receives the same setting.
     */
    var bounces: Boolean = true

    /**
     * Runs the update at once when the refresh view is already laid out, otherwise posts it to
     * that view so it runs after layout. Does nothing before wrapping, which is why
     * attachScrollView calls this again right after swapping in the wrapper.
     */
    fun applyRefreshTriggered() {
        val triggered = refresherTriggered ?: return
        val refresher = scrollView as? RefreshScrollView ?: return
        // updateRefreshing re-reads refresherTriggered when the runnable executes and drops it if
        // the stored value changed meanwhile, so a stale posted update has no effect.
        val runnable = Runnable {
            updateRefreshing(this, triggered)
        }
        if (refresher.refreshView.isLaidOut) {
            runnable.run()
        } else {
            refresher.refreshView.post(runnable)
        }
    }

    /**
     * Each branch unregisters, through resetRefreshListener, any header it is about to replace
     * before registering the new one, so only one listener stays attached. Does nothing until
     * scrollView is a RefreshScrollView.
     */
    fun updateRefresher() {
        val refresher = scrollView as? RefreshScrollView ?: return
        val context = refresher.refreshView.getContext()
        if (refresherStyle == 2) {
            // A newly inserted slot child replaces both the built-in indicator and any older
            // holder before it is wrapped.
            if (refresherView != null) {
                refresherIndicator?.let { indicator ->
                    refresher.resetRefreshListener(indicator)
                }
                refresherIndicator = null
                refresherHolder?.let { holder ->
                    refresher.resetRefreshListener(holder)
                    refresherHolder = null
                }

                val androidView = refresherView!!.getAndroidView()
                if (androidView != null) {
                    refresherHolder = RefreshContainerView(androidView, refresherView!!, this, refresherEnabled)
                    // 存在RefreshHolder时，则不再需要refresherView(refresher)
                    refresherView = null
                }
            }

            val refreshHolder = refresherHolder
            val refreshIndicator = refresherIndicator
            // Slot content takes precedence: the indicator is dropped so it is not registered next
            // to the holder.
            if (refreshHolder != null) {
                if (refreshIndicator != null) {
                    refresher.resetRefreshListener(refreshIndicator)
                }
                refresherIndicator = null
                refresher.setRefreshListener(refreshHolder)
                refresherBackgroundColor?.let { refreshHolder.setPrimaryColor(it) }
            } else {
                // Without slot content an existing spacer is reused, any other indicator is
                // replaced by a spacer; its height is refreshOffset truncated, e.g. 135.7 px gives
                // 135.
                val spacerView = if (refreshIndicator is RefreshSpacerView) {
                    refreshIndicator
                } else {
                    if (refreshIndicator != null) {
                        refresher.resetRefreshListener(refreshIndicator)
                    }
                    refresherIndicator = null
                    RefreshSpacerView(context, this, refresher.refreshOffset.toInt())
                }
                refresherIndicator = spacerView
                // Height is re-applied to a reused spacer too, since refresherThreshold may have
                // changed refreshOffset.
                spacerView.setRefreshHeight(refresher.refreshOffset.toInt())
                refresher.setRefreshListener(spacerView)
                refresherBackgroundColor?.let { spacerView.setPrimaryColor(it) }
            }
        } else if (refresherStyle == 0 || refresherStyle == 1) {

            refresherHolder?.let { holder ->
                refresher.resetRefreshListener(holder)
                refresherHolder = null
            }

            // An explicit Android color wins; e.g. style 1 with no explicit color gives WHITE.
            val color = refresherColorAndroid ?: if (refresherStyle == 0) {
                android.graphics.Color.BLACK
            } else {
                android.graphics.Color.WHITE
            }
            val existed = refresherIndicator
            // androidOverscroll picks the header class: ring when true, material when false. A
            // header of the other class is unregistered and replaced, which is how
            // androidOverScroll swaps headers.
            val overscroll = (scrollView as? ScrollableView2)?.androidOverscroll ?: false
            val indicator: BaseRefreshLayout = if (overscroll) {
                (existed as? RingRefreshHeader) ?: run {
                    if (existed != null) {
                        refresher.resetRefreshListener(existed)
                    }
                    refresherIndicator = null
                    RingRefreshHeader(context, this@UniNativeScrollViewImpl)
                }
            } else {
                (existed as? MaterialRefreshHeader) ?: run {
                    if (existed != null) {
                        refresher.resetRefreshListener(existed)
                    }
                    refresherIndicator = null
                    MaterialRefreshHeader(context, this@UniNativeScrollViewImpl)
                }
            }
            refresherIndicator = indicator
            // Both classes expose ringColor without a shared type shown here, so each is cast on
            // its own.
            if (indicator is RingRefreshHeader) {
                indicator.ringColor = color
            } else if (indicator is MaterialRefreshHeader) {
                indicator.ringColor = color
            }
            refresher.setRefreshListener(indicator)
            refresherBackgroundColor?.let { indicator.setPrimaryColor(it) }
        }
        // Applied after either branch so the header's enable state follows refresherEnabled.
        refresher.refreshView.setEnableRefresh(refresherEnabled)
    }

    /**
     * Unchecked cast of the current widget; null before createNativeView.
     */
    override fun getHostView(): NativeViewHost? {
        return this.scrollView as NativeViewHost?
    }

    override fun getChildContainer(): ViewContainer? {
        return this.scrollView as ViewContainer?
    }

    /**
     * Follows whichever widget scrollView holds at call time, so the result changes after
     * attachScrollView swaps it.
     */
    override fun getAndroidView(): View? {
        return scrollView?.let {
            return (it as ViewContainer).androidView
        }
    }

    /**
     * Vertical scrolling with refresh enabled is wrapped right away; attachScrollView then sets
     * direction, scroll target and nested listener itself. Otherwise those are set directly on the
     * container. Bounces and scrollbar dragging are applied in both paths because their setters
     * may have run before any widget existed.
     */
    override fun createNativeView(context: Context) {
        val scrollViewI = UniScrollContainer(context)
        scrollView = scrollViewI
        // 如果是上下滚动，则默认使用refreshScrollView，横向则不支持
        val isScrollable = scrollDirection == 1
        val isScrollableRebind = isScrollable && refresherEnabled
        if (isScrollableRebind) {
            attachScrollView(false)
        } else {
            scrollViewI.setScrollDirection(scrollDirection)
            scrollView?.let { view ->
                (view as ScrollableView2).setScrollTarget(this)
            }
            scrollView?.let { view ->
                (view as ScrollableView2).setParentNestedScrollListener(this)
            }
        }
        // 记录上一次状态
        scrollView?.let { view ->
            (view as ScrollableView2).setBounces(this.bounces)
        }
        // Applies a value set through androidScrollbarDraggable before the widget existed.
        scrollView?.let { view ->
            (view as ScrollableView2).setAndroidScrollbarDraggable(scrollbarDraggable)
        }
    }

    /**
     * Clears the slot holder reference before the base class tears the view down.
     */
    override fun destroy() {
        refresherHolder = null
        super.destroy()
    }

    /**
     * Refresher-slot children never join the normal child list; they are kept aside and handed to
     * updateRefresher for wrapping.
     */
    override fun insertBefore(child: UniNativeBaseView, before: UniNativeBaseView?) {
        if (child.getSlot() == UniNativeSlotType.refresher) {
            refresherView = child
            updateRefresher()
            return
        }
        super.insertBefore(child, before)
    }

    /**
     * A refresher-slot child is matched first against the wrapped holder, then against the pending
     * refresherView. Only when neither matches does it fall through to normal removal. After
     * clearing, updateRefresher for style 2 falls back to a spacer header.
     */
    override fun removeChild(child: UniNativeBaseView) {
        if (child.getSlot() == UniNativeSlotType.refresher) {
            if (refresherHolder?.refresher == child) {
                (scrollView as? RefreshScrollView)?.resetRefreshListener(refresherHolder!!)
                refresherHolder = null
                updateRefresher()
                return
            }

            if (refresherView == child) {
                refresherView = null
                updateRefresher()
                return
            }

        }
        super.removeChild(child)
    }

    /**
     * Sticky headers need the RefreshScrollView, so passing true forces wrapping even with refresh
     * disabled; passing false wraps only if refresh is enabled. For vertical or two-way scrolling
     * a StickyHeaderHelper is created or re-pointed; horizontal scrolling or false removes it. A
     * StickyHeaderLayout overlay is added on demand and removed when stickiness is turned off.
     */
    override fun shouldSticky(should: Boolean) {
        attachScrollView(should)
        val refreshScrollView = scrollView as? RefreshScrollView
        refreshScrollView?.let { refresher ->
            updateRefresher()
            val container = refresher.scrollView
            if (should) {
                val direction = container.getScrollDirectionValue()
                if (direction == 1 || direction == 3) {
                    val helper = container.stickyHeaderHelper
                    if (helper == null) {
                        container.stickyHeaderHelper = StickyHeaderHelper(container, refresher)
                    } else {
                        // An existing helper is kept and its scrollListener re-pointed at the
                        // current wrapper.
                        helper.scrollListener = refresher
                    }
                } else {
                    container.stickyHeaderHelper = null
                }
            } else {
                container.stickyHeaderHelper = null
            }

            val refreshView = refresher.refreshView
            val stickyHeaderLayout = refreshView.stickyHeaderLayout

            if (should) {
                if (stickyHeaderLayout == null) {
                    val holder = StickyHeaderLayout(refreshView.getContext())
                    refreshView.stickyHeaderLayout = holder
                    // MATCH_PARENT makes the overlay cover the whole refresh view.
                    refreshView.addView(holder, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            } else if (stickyHeaderLayout != null) {
                refreshView.removeView(stickyHeaderLayout)
                refreshView.stickyHeaderLayout = null
            }
            // Bounces and enable state are re-applied to the wrapper after the sticky changes.
            val bounces = this.bounces
            refresher.scrollView.setBounces(bounces)
            refresher.refreshView.setEnableRefresh(refresherEnabled)
        }
    }

    /**
     * Each key prefers live widget state and falls back to the stored field, so answers can differ
     * before and after createNativeView. Pixel values are converted back to dp with value2dip.
     * Unknown names give null.
     */
    override fun getAnyAttribute(name: String): Any? {
        return when (name) {
            "scroll-top" -> {
                // E.g. after scrollTop(100) with no widget this returns 100f; once a widget exists
                // it returns its scrollY converted to dp.
                val scrollViewer = scrollView;
                if (scrollViewer != null) {
                    return ValueHelper.value2dip(
                        (scrollViewer as ScrollableView2).scrollY
                    );
                }
                return pendingScrollTop;
            }

            "scroll-left" -> {
                val scrollViewer = scrollView;
                if (scrollViewer != null) {
                    return ValueHelper.value2dip(
                        (scrollViewer as ScrollableView2).scrollX
                    );
                }
                return pendingScrollLeft;
            }

            "scroll-with-animation" -> {
                return scrollAnimated;
            }

            "lower-threshold" -> {
                val lowerLengthPx = (scrollView as? ScrollableView2)?.lowerLengthPx
                // 50 is the same fallback handleAttribute passes for both thresholds.
                return if (lowerLengthPx != null) ValueHelper.value2dip(lowerLengthPx) else 50f
            }

            "upper-threshold" -> {
                val upperLengthPx = (scrollView as? ScrollableView2)?.upperLengthPx
                return if (upperLengthPx != null) ValueHelper.value2dip(upperLengthPx) else 50f
            }

            "bounces" -> {
                return bounces;
            }

            "show-scrollbar" -> {

                // No stored fallback exists for this key, so the result is null without a widget.
                return (scrollView as? ScrollableView2)?.isScrollbarShown;
            }

            "android-scrollbar-draggable" -> {

                return (scrollView as? ScrollableView2)?.isScrollbarDraggable() ?: scrollbarDraggable;
            }

            "direction" -> {
                return UniNativeScrollViewDirectionType.toName(
                    (scrollView as? ScrollableView2)?.scrollDirectionValue ?: scrollDirection
                );
            }

            "associative-container" -> {
                // associativeContainer keeps no field, so this too is null without a widget.
                val sv = scrollView as? ScrollableView2
                return sv?.scrollAssociativeContainer
            }
            "scroll-into-view" -> return scrollIntoViewId;
            "refresher-enabled" -> return (scrollView as? RefreshScrollView)?.refreshView?.refreshEnabled ?: refresherEnabled;
            "refresher-threshold" -> {
                // refreshOffset exists only on RefreshScrollView; before wrapping the stored dp
                // value is returned.
                val rawRefresherThreshold = ((scrollView as? RefreshScrollView)?.refreshOffset);
                val refresherThreshold = if (rawRefresherThreshold != null) ValueHelper.value2dip(rawRefresherThreshold) else refresherThresholdDp;
                return refresherThreshold;
            }

            "refresher-max-drag-distance" -> {
                val rawRefresherMaxDragDistance = (scrollView as? RefreshScrollView);
                val refresherMaxDragDistance = if (rawRefresherMaxDragDistance != null) ValueHelper.value2dip(rawRefresherMaxDragDistance.maxDragDistance) else refresherMaxDragDp;
                return refresherMaxDragDistance;
            }

            "refresher-background" -> {
                // Order is the wrapper's color, then the stored color, then 0, which
                // refresherBackground treats as no color.
                val color = (scrollView as? RefreshScrollView)?.primaryColor ?: refresherBackgroundColor ?: 0
                return ValueHelper.colorToString(color)
            }
            "refresher-triggered" -> {
                // Live refreshing state of the wrapper, else the requested state, else false.
                return (scrollView as? RefreshScrollView)?.refreshView?.isRefreshing ?: (refresherTriggered ?: false)
            }
            "refresher-default-style" -> return UniNativeScrollViewRefresherStyleType.toName(refresherStyle)
            "android-refresher-color" -> return refresherColorAndroid?.let { ValueHelper.colorToString(it) }
            "android-overscroll" -> return (scrollView as? ScrollableView2)?.androidOverscroll
            "flatten" -> return flatten
            else -> return null
        }
    }

    /**
     * The stored value is re-applied to the inner container by attachScrollView, shouldSticky and
     * refresherEnabled.
     */
    override fun bounces(bounces: Boolean): UniNativeScrollView {
        this.bounces = bounces;
        (scrollView as? ScrollableView2)?.setBounces(bounces);
        return this;
    }

    /**
     * Changes only the scroll axis; it does not add or remove the refresh wrapper.
     */
    override fun direction(direction: Int): UniNativeScrollView {
        scrollDirection = direction;
        (scrollView as? ScrollableView2)?.setScrollDirection(direction);
        return this;
    }

    /**
     * Not stored in a field, so the call has no effect while no widget exists.
     */
    override fun showScrollbar(show: Boolean): UniNativeScrollView {
        (scrollView as? ScrollableView2)?.setScrollbarVisible(show);
        return this;
    }

    /**
     * Same setter as showScrollbar with the flag inverted; hideScrollbar(true) hides the bar.
     */
    override fun hideScrollbar(hide: Boolean): UniNativeScrollView {
        val show = !hide;
        (scrollView as? ScrollableView2)?.setScrollbarVisible(show);
        return this;
    }

    /**
     * The dp value is turned into px with value2px; reads convert lowerLengthPx back to dp.
     */
    override fun lowerThreshold(lowerThreshold: Number): UniNativeScrollView {
        (scrollView as? ScrollableView2)?.setLowerLength(ValueHelper.value2px(lowerThreshold));
        return this;
    }

    override fun upperThreshold(upperThreshold: Number): UniNativeScrollView {
        (scrollView as? ScrollableView2)?.setUpperLength(ValueHelper.value2px(upperThreshold));
        return this;
    }

    /**
     * The dp value is kept for future wrappers and the px value goes to an existing one; a
     * spacer's height catches up on the next updateRefresher.
     */
    override fun refresherThreshold(refresherThreshold: Number): UniNativeScrollView {
        refresherThresholdDp = refresherThreshold.toFloat();
        (scrollView as? RefreshScrollView)?.setRefreshOffset(ValueHelper.value2px(refresherThreshold))
        return this;
    }

    /**
     * With a spacer header the limit becomes a ratio of the spacer height: a 300 px max drag over
     * a 100 px spacer gives a rate of 3.0, and a non-positive distance gives 2.5. Other headers
     * take the px distance directly. attachScrollView repeats this calculation.
     */
    override fun refresherMaxDragDistance(refresherMaxDragDistance: Number): UniNativeScrollView {
        refresherMaxDragDp = refresherMaxDragDistance.toFloat();
        (scrollView as? RefreshScrollView)?.let {
            it.maxDragDistance = ValueHelper.value2px(refresherMaxDragDistance)
            var spacerView = it.refreshView.refreshHeader
            if (spacerView is RefreshSpacerView) {
                if (it.maxDragDistance > 0f) {
                    it.refreshView.setMaxDragRate(it.maxDragDistance / spacerView.refreshHeight)
                } else {
                    it.refreshView.setMaxDragRate(2.5f)
                }
            } else {
                it.refreshView.setRefresherMaxDragDistance(it.maxDragDistance)
            }
        }
        return this;
    }

    /**
     * 0 is taken as no color: the stored field and the wrapper's primaryColor become null and the
     * refresh view's color is left untouched. For style 2 the slot holder is preferred over the
     * indicator.
     */
    override fun refresherBackground(refresherBackground: Int): UniNativeScrollView {
        val argbColor = if (refresherBackground == 0) null else refresherBackground
        refresherBackgroundColor = argbColor
        (scrollView as? RefreshScrollView)?.let {
            it.primaryColor = argbColor
            if (argbColor != null) {
                it.refreshView.setPrimaryColor(argbColor)
            }
        }
        val target: BaseRefreshLayout? = if (refresherStyle == 2) {
            refresherHolder ?: refresherIndicator
        } else {
            refresherIndicator
        }
        // The active header receives the value exactly as passed.
        target?.setPrimaryColor(refresherBackground)
        return this;
    }

    /**
     * Only 1 and 2 are kept; any other value, such as 5, becomes style 0 before updateRefresher
     * runs.
     */
    override fun refresherDefaultStyle(refresherDefaultStyle: Int): UniNativeScrollView {
        refresherStyle = when (refresherDefaultStyle) {
            1 -> 1
            2 -> 2
            else -> 0
        }
        updateRefresher()
        return this;
    }

    /**
     * With a widget present, enabling wraps a bare container through attachScrollView. Disabling
     * leaves an existing wrapper in place but disables it and finishes a running refresh. Bounces
     * are applied again after the possible wrap.
     */
    override fun refresherEnabled(refresherEnabled: Boolean): UniNativeScrollView {
        this.refresherEnabled = refresherEnabled

        // 需要重新绑定
        if (scrollView != null) {
            attachScrollView(false)
            (scrollView as? RefreshScrollView)?.let { refreshScrollView ->
                updateRefresher()
                refreshScrollView.refreshView.setEnableRefresh(refresherEnabled)
                if (!refresherEnabled) {
                    val refreshView = refreshScrollView.refreshView
                    if (refreshView.isRefreshing) refreshView.finishRefresh()
                }

                // 如果在之前前已经进行设置，则需要再次设置
                val bounces = this.bounces
                refreshScrollView.scrollView.setBounces(bounces)
            }
        }
        return this;
    }

    /**
     * Stored first so applyRefreshTriggered, and any update it posts, read the new value.
     */
    override fun refresherTriggered(refresherTriggered: Boolean): UniNativeScrollView {
        this.refresherTriggered = refresherTriggered
        applyRefreshTriggered()
        return this;
    }

    /**
     * Value 1 is the one checked by dispatchNestedPreScroll and findAssociativeContainer; it is
     * not stored, so it needs an existing widget.
     */
    override fun associativeContainer(associativeContainer: Int) {
        (scrollView as? ScrollableView2)?.scrollAssociativeContainer = associativeContainer
    }

    /**
     * The type value is not used here; the call only re-registers this object as parent nested
     * scroll listener.
     */
    override fun type(type: Int): UniNativeScrollView {
        (scrollView as? ScrollableView2)?.setParentNestedScrollListener(this)
        return this;
    }

    /**
     * Posted to the UI thread with zero delay, so the element lookup runs in a later message
     * rather than inside this call.
     */
    override fun scrollIntoView(selectorQuery: String): UniNativeScrollView {
        scrollIntoViewId = selectorQuery
        ThreadManager.runOnUIDelayed({
            scrollToElement(this, selectorQuery)
        }, 0L)
        return this;
    }

    /**
     * Stored in dp for reads before the widget exists; the px value is passed on with the current
     * scrollAnimated.
     */
    override fun scrollTop(scrollTop: Number): UniNativeScrollView {
        pendingScrollTop = scrollTop.toFloat();
        (scrollView as? ScrollableView2)?.animateUpperLength(ValueHelper.value2px(scrollTop), scrollAnimated);
        return this;
    }

    /**
     * Same pattern as scrollTop, but on the horizontal axis.
     */
    override fun scrollLeft(scrollLeft: Number): UniNativeScrollView {
        pendingScrollLeft = scrollLeft.toFloat();
        (scrollView as? ScrollableView2)?.scrollToPositionX(ValueHelper.value2px(scrollLeft), scrollAnimated);
        return this;
    }

    /**
     * Affects only scroll calls made after it.
     */
    override fun scrollWithAnimation(scrollWithAnimation: Boolean): UniNativeScrollView {
        scrollAnimated = scrollWithAnimation;
        return this;
    }

    /**
     * The passed offsets are used only without a widget; otherwise the widget's scrollX and
     * scrollY replace them, with the axis outside scrollDirection set to 0. E.g. direction 2 with
     * scrollX 300 px gives top 0 and left value2dip(300). Deltas are converted as passed.
     * ScrollMetrics receives top, left, height, width, deltaY, deltaX in that order.
     */
    fun createScrollMetrics(scrollLeft: Int, scrollTop: Int, deltaX: Int, deltaY: Int): ScrollMetrics {
        val scrollViewer = scrollView
        var left = scrollLeft
        var top = scrollTop
        var scrollHeight = 0
        var scrollWidth = 0
        if (scrollViewer != null) {
            scrollHeight = (scrollViewer as ScrollableView2).scrollHeight
            scrollWidth = scrollViewer.scrollWidth
            when (scrollDirection) {
                2 -> {
                    left = scrollViewer.scrollX
                    top = 0
                }
                3 -> {
                    left = scrollViewer.scrollX
                    top = scrollViewer.scrollY
                }
                else -> {
                    left = 0
                    top = scrollViewer.scrollY
                }
            }
        }
        return ScrollMetrics(
            ValueHelper.value2dip(top),
            ValueHelper.value2dip(left),
            ValueHelper.value2dip(scrollHeight),
            ValueHelper.value2dip(scrollWidth),
            ValueHelper.value2dip(deltaY),
            ValueHelper.value2dip(deltaX)
        )
    }

    /**
     * Same offset selection as createScrollMetrics, packed into a UniScrollEventDetail under the
     * given event type name.
     */
    fun createScrollEvent(scrollLeft: Int, scrollTop: Int, deltaX: Int, deltaY: Int, type: String): UniScrollEvent {
        val scrollViewer = scrollView
        var left = scrollLeft
        var top = scrollTop
        var scrollHeight = 0
        var scrollWidth = 0
        if (scrollViewer != null) {
            scrollHeight = (scrollViewer as ScrollableView2).scrollHeight
            scrollWidth = scrollViewer.scrollWidth
            when (scrollDirection) {
                2 -> {
                    left = scrollViewer.scrollX
                    top = 0
                }
                3 -> {
                    left = scrollViewer.scrollX
                    top = scrollViewer.scrollY
                }
                else -> {
                    left = 0
                    top = scrollViewer.scrollY
                }
            }
        }
        val detail = UniScrollEventDetail()
        detail.scrollTop = ValueHelper.value2dip(top)
        detail.scrollLeft = ValueHelper.value2dip(left)
        detail.scrollHeight = ValueHelper.value2dip(scrollHeight)
        detail.scrollWidth = ValueHelper.value2dip(scrollWidth)
        detail.deltaY = ValueHelper.value2dip(deltaY)
        detail.deltaX = ValueHelper.value2dip(deltaX)
        return UniScrollEvent(type, detail)
    }

    /**
     * Maps each attribute name to its setter. It passes per-attribute fallbacks to the ValueHelper
     * readers: 50 for the thresholds, 45 for refresher-threshold, -1 for max drag, true for
     * bounces and refresher-enabled. Returns true for every name listed here and false for any
     * other.
     */
    override fun handleAttribute(name: String, value: Any?): Boolean {
        return when (name) {
            "scroll-top" -> {
                scrollTop(ValueHelper.getFloat(value))
                return true;
            }
            "scroll-left" -> {
                scrollLeft(ValueHelper.getFloat(value))
                return true;
            }
            "scroll-with-animation" -> {
                scrollWithAnimation(ValueHelper.toBoolean(value));
                return true;
            }
            "lower-threshold" -> {
                lowerThreshold(ValueHelper.getFloat(value, 50f));
                return true;
            }
            "upper-threshold" -> {
                upperThreshold(ValueHelper.getFloat(value, 50f));
                return true;
            }
            "bounces" -> {
                bounces(ValueHelper.toBoolean(value, true))
                return true;
            }
            "show-scrollbar" -> {
                showScrollbar(ValueHelper.toBoolean(value, true))
                return true;
            }
            "android-scrollbar-draggable" -> {
                androidScrollbarDraggable(ValueHelper.toBoolean(value, false))
                return true;
            }
            "android-overscroll" -> {
                androidOverScroll(ValueHelper.toBoolean(value, false))
                return true;
            }
            "direction" -> {
                direction(UniNativeScrollViewDirectionType.from(value))
                return true;
            }
            "associative-container" -> {
                associativeContainer(UniNativeScrollViewAssociativeContainerType.from(value))
                return true;
            }
            "scroll-into-view" -> {
                scrollIntoView(ValueHelper.value2String(value))
                return true;
            }
            "refresher-enabled" -> {
                refresherEnabled(ValueHelper.toBoolean(value, true))
                return true;
            }
            "refresher-threshold" -> {
                refresherThreshold(ValueHelper.getFloat(value, 45f))
                return true;
            }
            "refresher-max-drag-distance" -> {
                refresherMaxDragDistance(ValueHelper.getFloat(value, -1f))
                return true;
            }
            "refresher-background" -> {
                refresherBackground(ValueHelper.valueToColor(value))
                return true;
            }
            "refresher-triggered" -> {
                refresherTriggered(ValueHelper.toBoolean(value))
                return true;
            }
            "refresher-default-style" -> {
                refresherDefaultStyle(UniNativeScrollViewRefresherStyleType.from(value))
                return true;
            }
            "android-refresher-color" -> {
                // A null value clears the override, so updateRefresher returns to the style's
                // black or white.
                refresherColorAndroid = if (value == null) null else ValueHelper.valueToColor(value)
                updateRefresher()
                return true;
            }
            else -> {
                return false
            }
        }
    }

    /**
     * The flag lives only on the widget; updateRefresher then swaps between ring and material
     * header to match it.
     */
    override fun androidOverScroll(measure: Boolean): UniNativeScrollView {
        (scrollView as? ScrollableView2)?.androidOverscroll = measure
        // 滚动模式影响
        updateRefresher()
        return this;
    }

    /**
     * Alias that forwards to androidScrollbarDraggable.
     */
    override fun androidFastScroll(measure: Boolean): UniNativeScrollView {
        return androidScrollbarDraggable(measure);
    }

    override fun androidRefresherColor(color: Int?): UniNativeScrollView {
        refresherColorAndroid = color
        updateRefresher()
        return this;
    }

    override fun androidScrollbarDraggable(draggable: Boolean): UniNativeScrollView {
        scrollbarDraggable = draggable
        (scrollView as? ScrollableView2)?.let {
            it.setAndroidScrollbarDraggable(draggable)
        }
        return this
    }

    /**
     * Reports each key through getAnyAttribute in a fixed order; "flatten" is readable there but
     * not listed here.
     */
    override fun queryAttributeAll(callback: (name: String, value: Any?) -> Unit) {
        callback("scroll-top", getAnyAttribute("scroll-top"))
        callback("scroll-left", getAnyAttribute("scroll-left"))
        callback("scroll-with-animation", getAnyAttribute("scroll-with-animation"))
        callback("lower-threshold", getAnyAttribute("lower-threshold"))
        callback("upper-threshold", getAnyAttribute("upper-threshold"))
        callback("bounces", getAnyAttribute("bounces"))
        callback("show-scrollbar", getAnyAttribute("show-scrollbar"))
        callback("android-scrollbar-draggable", getAnyAttribute("android-scrollbar-draggable"))
        callback("direction", getAnyAttribute("direction"))
        callback("associative-container", getAnyAttribute("associative-container"))
        callback("scroll-into-view", getAnyAttribute("scroll-into-view"))
        callback("refresher-enabled", getAnyAttribute("refresher-enabled"))
        callback("refresher-threshold", getAnyAttribute("refresher-threshold"))
        callback("refresher-max-drag-distance", getAnyAttribute("refresher-max-drag-distance"))
        callback("refresher-background", getAnyAttribute("refresher-background"))
        callback("refresher-triggered", getAnyAttribute("refresher-triggered"))
        callback("refresher-default-style", getAnyAttribute("refresher-default-style"))
        callback("android-refresher-color", getAnyAttribute("android-refresher-color"))
        callback("android-overscroll", getAnyAttribute("android-overscroll"))
    }

    /**
     * Runs only when asked to (sticky) or when refresh is enabled, and only while scrollView is
     * still a bare UniScrollContainer, so a call after wrapping does nothing. Container settings
     * are re-applied and the stored dp thresholds converted to px. scrollView is swapped before
     * updateRefresher and applyRefreshTriggered, since both need the wrapper.
     */
    fun attachScrollView(attachRefreshView: Boolean) {
        val scrollViewer = scrollView
        if (!attachRefreshView && !refresherEnabled) {
            return;
        }
        if (scrollViewer == null || scrollViewer !is UniScrollContainer) {
            return;
        }
        val context = scrollViewer.androidView.context ?: return
        val androidView = scrollViewer.androidView;
        // 背景转移到刷新视图上
        var background = androidView.background;
        if (background != null) {
            // Cleared on the container so that only the refresh view carries the background
            // afterwards.
            scrollViewer.background = null;
        }
        // A view that has a parent cannot be added to another ViewGroup, so it is detached first;
        // the parent is kept to receive the refresh view at the end.
        val parent = androidView.parent as? ViewGroup
        parent?.removeView(androidView)

        val refreshScrollView = RefreshScrollView(context, scrollViewer)

        scrollViewer.setScrollDirection(scrollDirection)
        scrollViewer.setScrollTarget(this)
        // scrollView still holds the container here, so this keeps the container's current
        // overscroll flag.
        scrollViewer.androidOverscroll = (scrollView as? ScrollableView2)?.androidOverscroll ?: false;
        scrollViewer.setBounces(bounces);

        refreshScrollView.setRefreshOffset(ValueHelper.value2px(refresherThresholdDp))
        refreshScrollView.maxDragDistance = ValueHelper.value2px(refresherMaxDragDp)

        var spacerView = refreshScrollView.refreshView.refreshHeader
        if (spacerView is RefreshSpacerView) {
            if (refreshScrollView.maxDragDistance > 0f) {
                refreshScrollView.refreshView.setMaxDragRate(
                    refreshScrollView.maxDragDistance / spacerView.refreshHeight
                )
            } else {
                refreshScrollView.refreshView.setMaxDragRate(2.5f)
            }
        } else {
            refreshScrollView.refreshView.setRefresherMaxDragDistance(
                refreshScrollView.maxDragDistance
            )
        }

        refreshScrollView.primaryColor = refresherBackgroundColor
        if (refresherBackgroundColor != null) {
            refreshScrollView.refreshView.setPrimaryColor(refresherBackgroundColor!!)
        }

        scrollViewer.setParentNestedScrollListener(this)

        if (background != null) {
            refreshScrollView.refreshView.background = background;
        }

        // From here on every cast of scrollView to RefreshScrollView succeeds.
        scrollView = refreshScrollView

        updateRefresher()
        applyRefreshTriggered()
        // addView without an index appends the refresh view as the parent's last child.
        parent?.addView(refreshScrollView.refreshView)
    }

    /**
     * Works only for vertical scrolling, when the scrolling target is a UniScrollContainer marked
     * associative (1). Then this container's scrollerView moves first: on dy < 0 once the target
     * has reached its top, on dy > 0 while it can still scroll down. The amount actually moved
     * goes into consumed[1]; e.g. dy 40 with only 25 px left yields 25. Returns true only when it
     * scrolled.
     */
    fun dispatchNestedPreScroll(target: View, dy: Int, consumed: IntArray): Boolean {
        if (scrollDirection != 1) return false
        if (target !is UniScrollContainer || (target as? UniScrollContainer)?.scrollAssociativeContainer != 1) return false
        val container = scrollView as? ScrollableView2 ?: return false
        val associative = container.scrollerView ?: return false
        val oldOffset = associative.scrollY
        val refresher = scrollView as? RefreshScrollView
        val refreshView = refresher?.refreshView
        // While refreshing or with the header pulled out, downward consumption is left to the
        // refresh view.
        val consumeNested = refreshView != null && (refreshView.isRefreshing || refreshView.spinnerOffset > 0)
        val dyUp = dy < 0
        val canScrollAfter = target.canScrollVertically(-1)
        val aCanScrollUp = associative.canScrollVertically(-1)
        if (dyUp && !canScrollAfter && aCanScrollUp) {
            associative.scrollBy(0, dy)
            consumed[1] = associative.scrollY - oldOffset
            return true
        }
        if (dy > 0 && associative.canScrollVertically(1)) {
            if (consumeNested) {
                return false;
            }

            associative.scrollBy(0, dy)
            consumed[1] = associative.scrollY - oldOffset
            return true
        }
        return false
    }

    companion object {
        /**
         * Acts only when refreshing equals the stored triggered value. true starts an automatic
         * refresh if refresh is enabled and none is running. false finishes a running refresh.
         * Every other combination does nothing.
         */
        fun updateRefreshing(impl: UniNativeScrollViewImpl, refreshing: Boolean) {
            val refresherTriggered = impl.refresherTriggered ?: return
            if (refresherTriggered != refreshing) return
            val refreshScrollView = impl.scrollView as? RefreshScrollView
            refreshScrollView?.let {
                val refreshView = it.refreshView
                val enabled = refreshView.refreshEnabled
                val isRefreshing = refreshView.isRefreshing
                if (!refreshing || !enabled || isRefreshing) {
                    if (!refreshing && isRefreshing) refreshView.finishRefresh()
                } else {
                    refreshView.autoRefresh()
                }
            }
        }

        /**
         * Depth-first in child order: a child is checked before its own children, and the first
         * UniScrollContainer with value 1 is returned; null for no or empty children.
         */
        fun findAssociativeContainer(container: ViewContainer): UniScrollContainer? {
            val children = container.children
            if (children == null || children.isEmpty()) return null
            for (child in children) {
                if (child is UniScrollContainer) {
                    if ((child as UniScrollContainer).scrollAssociativeContainer == 1) {
                        return (child as UniScrollContainer?)!!
                    }
                }
                if (child is ViewContainer) {
                    val found = findAssociativeContainer(child as ViewContainer)
                    if (found != null) return found
                }
            }
            return null
        }

        /**
         * Finds the element by id, then its offset inside the scroll content. The preferred path
         * maps the host view's drawing rect through the view transforms up to the content root,
         * the first child of scrollerView. If the view is not under that root or the transform
         * fails, it sums layoutSize left and top up the native view chain instead. The result is
         * then scrolled to along the current direction.
         */
        fun scrollToElement(impl: UniNativeScrollViewImpl, selector: String) {
            val subelement = (impl.nativeLayoutListener as? UniScrollViewElementImpl)?.getChildElementById(selector) ?: return
            val subnativeView = subelement.nativeView
            var subview = subnativeView?.getHostView()
            if (subview == null) {
                return
            }
            val hostView = subview.androidView
            var deltaX = 0
            var deltaY = 0
            var offset: Pair<Float, Float>? = run scan@{
                if (hostView == null) {
                    return@scan null
                }
                val root = (impl.scrollView as? ScrollableView2)?.scrollerView?.getChildAt(0)
                val rootView = root as? ViewGroup
                rootView?.let {
                    var target: View? = hostView
                    // Walks up through View parents and stops when a parent is not a View, leaving
                    // the scan with null.
                    while (target != null) {
                        if (target === rootView) {
                            // The drawing rect is in the view's own coordinates; mapping it
                            // through the matrix to rootView gives its position inside the scroll
                            // content.
                            hostView.getDrawingRect(impl.elementRect)
                            impl.elementRectF.set(impl.elementRect)
                            impl.elementMatrix.reset()
                            if (!ViewMatrixUtils.transformToAncestor(
                                    hostView,
                                    rootView,
                                    impl.elementMatrix
                                )
                            ) {
                                return@scan null
                            }
                            impl.elementMatrix.mapRect(impl.elementRectF)
                            return@scan Pair(impl.elementRectF.left, impl.elementRectF.top)
                        }
                        val parent = target.parent
                        target = parent as? View
                    }
                }
                null
            }
            if (offset == null) {
                // 元素不在滚动内容的视图树中时，按布局位置逐级累加偏移
                val boundaries = LinkedHashSet<Any>()
                // The walk stops at either the scroll view or its scroller host, whichever the
                // chain reaches first.
                impl.scrollView?.let(boundaries::add)
                ((impl.scrollView as? ScrollableView2)?.scrollerView as? NativeViewHost)?.let(boundaries::add)
                // E.g. an element at top 120 inside a parent at top 300 gives deltaY 420 before
                // reaching a boundary.
                while (subview != null && !boundaries.contains(subview)) {
                    val size = subview.layoutSize
                    if (size != null) {
                        deltaX += size.left
                        deltaY += size.top
                    }
                    subview = subview.parentView
                }
                offset = Pair(deltaX.toFloat(), deltaY.toFloat())
            }
            val targetX = offset?.first ?: 0f
            val targetY = offset?.second ?: 0f
            // Direction 2 uses only x, direction 3 rounds both to whole px (420.6 becomes 421),
            // and any other direction uses only y.
            when (impl.scrollDirection) {
                2 -> {
                    val horizontal = impl.scrollView
                    horizontal?.let {
                        (it as ScrollableView2).scrollToPositionX(targetX, impl.scrollAnimated)
                    }
                }
                3 -> {
                    val both = impl.scrollView
                    both?.let {
                        (it as ScrollableView2).scrollToPosition(
                            targetX.roundToInt(),
                            targetY.roundToInt(), impl.scrollAnimated
                        )
                    }
                }
                else -> {
                    val vertical = impl.scrollView
                    vertical?.let { (it as ScrollableView2).animateUpperLength(targetY, impl.scrollAnimated) }
                }
            }
        }
    }

}
