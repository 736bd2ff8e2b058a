/*
 * Tracks which header views inside a scroll container are pinned and moves them as the content
 * scrolls. updateStickyHeaders receives the visible child range, the sign of the scroll movement
 * and scrollY. It resolves the header at the first visible position and works out the offset where
 * that header should pin, just below the last pinned header. It also pushes an earlier section's
 * last header upward, then attaches or detaches the header. Attaching puts a placeholder
 * StickyHeaderContainer at the header's index, appends the header to stickyHeaders and hands the
 * real view to the scroll listener; detaching reverses this.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.scrollview.RefreshScrollView
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.math.roundToInt

class StickyHeaderHelper(
    val scrollView: UniScrollContainer,
    var scrollListener: RefreshScrollView
) {
    /**
     * The first child holds the header rows; if it is not a ViewGroup, updateStickyHeaders returns
     * at once.
     */
    val contentView = scrollView.getChildAt(0) as? ViewGroup
    /**
     * Holds pinned headers in the order they were attached, so the last entry is the reference for
     * the next pin offset; entries are cast to StickyHeaderView wherever they are read.
     */
    val stickyHeaders = ArrayList<StickyViewProvider>()

    var lastOffset: Int = 0

    /**
     * 平移指定吸顶所有吸顶组件
     */
    fun translateStickySection(
        pendingStickyView: StickyHeaderView,
        translationY: Float
    ) {
        // Only pinned headers move; offset is the gap between the current and the requested
        // translation, and every header of the same section shifts by it. Example: current
        // translationY 40, requested 25, offset 15, so each matching header moves up 15.
        if (pendingStickyView.attachSticky) {
            val fromIndex = stickyHeaders.indexOf(pendingStickyView)
            val offset = pendingStickyView.stickyView.translationY - translationY
            // Walks from the given header back to index 0; if the header is absent, indexOf gives
            // -1 and the range is empty.
            for (index in fromIndex downTo 0) {
                val view = stickyHeaders[index]
                if (view == pendingStickyView || (view as StickyHeaderView).stickySection == pendingStickyView.stickySection) {
                    view as StickyHeaderView
                    view.translation = true
                    view.stickyView.translationY = view.stickyView.translationY - offset
                }
            }
        }
    }


    /**
     * 重置指定吸顶所有吸顶组件
     */
    fun resetStickySection(sticky: StickyViewProvider) {
        // Restores each same-section header, from this one back to index 0, to its stored
        // translation and makes it visible. Clearing translation lets updateStickyHeaders detach
        // it again.
        val fromIndex = stickyHeaders.indexOf(sticky)
        for (index in fromIndex downTo 0) {
            val view = stickyHeaders[index]
            if (view == sticky || (view as StickyHeaderView).stickySection == (sticky as StickyHeaderView).stickySection) {
                view as StickyHeaderView
                view.translation = false
                view.stickyView.translationY = view.stickyTranslationY
                view.stickyView.translationX = view.stickyTranslationX
                if (view.stickyView.visibility != View.VISIBLE) {
                    view.stickyView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * signed is the sign of the scroll movement and is tested as positive, negative or zero;
     * positions index children of contentView.
     */
    fun updateStickyHeaders(
        firstVisiblePosition: Int,
        lastVisiblePosition: Int,
        signed: Int,
        scrollY: Int
    ) {
        // 更新状态
        val contentView = contentView ?: return

        // 获取第一个 view
        val firstVisibleView = contentView.getChildAt(firstVisiblePosition) ?: return

        // firstVisibleViewTop is the header's top relative to the scroll position;
        // stickyTranslationY is the offset at which it should pin.
        var firstVisibleViewTop = 0
        var stickyTranslationY = 0
        var firstVisibleViewParamAttachSticky = false

        // 得到真实使用的吸顶 view
        val stickyView: StickyViewProvider? = when (firstVisibleView) {
            is StickyHeaderView -> {
                firstVisibleViewTop = firstVisibleView.top - scrollY
                firstVisibleViewParamAttachSticky = firstVisibleView.attachSticky
                firstVisibleView
            }
            is StickyHeaderContainer -> {
                firstVisibleViewTop = firstVisibleView.top - scrollY
                firstVisibleViewParamAttachSticky = (firstVisibleView.stickyHeaderView as? StickyHeaderView)?.attachSticky == true
                firstVisibleView.stickyHeaderView
            }
            else -> null
        }

        if (stickyView != null) {
            stickyView as StickyHeaderView

            // 处理向上推的 position
            val lastHeader = stickyHeaders.lastOrNull()
            // An unpinned header on non-negative movement pins just below the last pinned header:
            // its translationY plus its height. Example: the last header is at 0 and 44 tall, so
            // the new one pins at 44. If that last header closes another section with
            // pushPinnedHeader set, the new header records it to push away. It then stacks below
            // the last header of its own section instead, or at 0 if there is none.
            if (!firstVisibleViewParamAttachSticky && signed >= 0) {
                if (lastHeader != null && stickyView != lastHeader) {
                    if ((lastHeader as StickyHeaderView).stickySection != stickyView.stickySection && lastHeader.stickySection?.pushPinnedHeader == true) {
                        val push = lastHeader.stickySection?.lastStickyHeader == lastHeader
                        if (push) {
                            stickyView.expectPushUpStickyHeader = lastHeader
                            val sticky =
                                stickyHeaders.findLast { (it != stickyView) && stickyView.stickySection == (it as StickyHeaderView).stickySection }
                            if (sticky != null) {
                                val translationY =
                                    (sticky as StickyHeaderView).stickyView.translationY.roundToInt()
                                stickyTranslationY = translationY + (sticky.stickyView.height)
                            } else {
                                stickyTranslationY = 0
                            }
                        } else {
                            val translationY =
                                (lastHeader as StickyHeaderView).stickyView.translationY.roundToInt()
                            stickyTranslationY = translationY + (lastHeader.stickyView.height)
                        }

                    } else {
                        val translationY =
                            (lastHeader as StickyHeaderView).stickyView.translationY.roundToInt()
                        stickyTranslationY = translationY + (lastHeader.stickyView.height)
                    }
                }
            } else if (firstVisibleViewParamAttachSticky && signed < 0) {
                stickyTranslationY = stickyView.stickyView.translationY.roundToInt()
            }

            // 处理需要向上推的 position
            if (stickyView.expectPushUpStickyHeader != null) {
                val sticky = stickyView.expectPushUpStickyHeader!! as StickyHeaderView
                // stickyTop here is the pushed header's bottom edge: its pinned top plus its
                // height.
                val stickyTop = sticky.stickyTop + sticky.stickyView.height
                // The pushed section moves up by the overlap: sticky.stickyTop + top - bottom.
                // Example: pinned at 0 and 44 tall, incoming top at 30, so translationY is 30 - 44
                // = -14. On positive movement an already pinned header continues the push only
                // when it recorded this same header.
                if (signed > 0 && firstVisibleViewTop < stickyTop) {
                    // 向下滚动
                    if (!stickyView.attachSticky) {
                        stickyView.pushUpStickyHeader = sticky
                        translateStickySection(sticky, sticky.stickyTop + firstVisibleViewTop - stickyTop.toFloat())
                    } else if (stickyView.pushUpStickyHeader == sticky) {
                        translateStickySection(sticky, sticky.stickyTop + firstVisibleViewTop - stickyTop.toFloat())
                    }
                } else if (firstVisibleViewTop < stickyTop && firstVisibleViewTop >= stickyView.stickyTop) {
                    stickyView.pushUpStickyHeader = sticky
                    translateStickySection(sticky, sticky.stickyTop + firstVisibleViewTop - stickyTop.toFloat())
                } else if (signed < 0 && firstVisibleViewTop > stickyTop
                    && sticky.stickyView.translationY != sticky.stickyTranslationY && sticky.translation == true
                    && stickyView.pushUpStickyHeader == sticky
                ) {
                    resetStickySection(sticky)
                    stickyView.pushUpStickyHeader = null
                }
            }

            // When the first visible position is before the last, an unpinned header attaches at
            // once. Otherwise it attaches on non-negative movement once its top reaches the pin
            // offset. The returns skip the detach branch.
            if (firstVisiblePosition < lastVisiblePosition && !firstVisibleViewParamAttachSticky) {
                // do attach sticky
                attachStickyHeader(stickyView, stickyTranslationY, firstVisiblePosition)
                return
            } else if (signed >= 0 && firstVisibleViewTop <= stickyTranslationY && !firstVisibleViewParamAttachSticky) {
                // do attach sticky
                attachStickyHeader(stickyView, stickyTranslationY, firstVisiblePosition)
                return
            } else if (firstVisibleViewParamAttachSticky && !stickyView.translation) {
                if ((signed < 0 && firstVisibleViewTop >= stickyTranslationY) || (signed == 0 && scrollView.getScrollY() == 0 && firstVisibleViewTop >= stickyTranslationY)) {
                    detachStickyHeader(stickyView)
                }
            }
        }


    }

    /**
     * 进入吸顶状态
     */
    fun attachStickyHeader(
        stickyViewProvider: StickyViewProvider?,
        top: Int,
        realViewIndex: Int
    ) {
        // The cast throws if the provider is not a StickyHeaderView; a missing layout size or
        // parent makes the attach silently do nothing.
        val view = stickyViewProvider as StickyHeaderView
        val sticky = view.stickyView ?: return
        val layoutSize = sticky.getLayoutSize() ?: return
        val parent = sticky.parent as? ViewGroup ?: return

        val container =
            StickyHeaderContainer(parent.context)
        container.stickyHeaderView = view
        container.realViewIndex = realViewIndex

        // The placeholder takes the header's slot with the same layout size, so content below
        // keeps its place after the real view is handed off; realViewIndex lets detach put it
        // back.
        parent.addView(container, realViewIndex)
        container.setLayoutSize(layoutSize)

        val width = layoutSize.width
        val height = layoutSize.height

        view.parentContainer = container
        // Appending makes this header the reference for the next pin offset.
        stickyHeaders.add(view)

        val size = stickyHeaders.size

        view.stickyTop = top
        view.attachSticky = true

        // The real view goes to the scroll listener with its size and pin offset.
        scrollListener.postStickyHeader(sticky, width, height, top)

    }

    /**
     * 退出吸顶状态，重置到最初的状态
     */
    fun detachStickyHeader(stickyViewProvider: StickyViewProvider?) {
        // Detaching a header that is not pinned does nothing, so a second call returns here.
        if (!stickyHeaders.contains(stickyViewProvider)) {
            return
        }
        stickyHeaders.remove(stickyViewProvider)
        val view = stickyViewProvider as StickyHeaderView


        view.attachSticky = false
        view.translation = false
        view.stickyTop = 0

        val sticky = view.stickyView
        // 移除真实的吸顶 view
        val parent = sticky.parent as? ViewGroup
        // The real view is taken out of wherever the listener placed it, and its translation is
        // cleared.
        parent?.removeView(sticky)

        sticky.translationY = 0f
        sticky.translationX = 0f

        // If the placeholder is still in a parent, the real view takes the placeholder's slot
        // again and its layout size is reapplied.
        if (view.parentContainer != null) {
            val container = view.parentContainer ?: return

            val parentContainer = container.parent as? ViewGroup
            if (parentContainer != null) {

                val realViewIndex = container.realViewIndex
                parentContainer.removeView(container)

                val deepSticky = sticky
                val nextParent = deepSticky.parent as? ViewGroup
                nextParent?.removeView(deepSticky)
                parentContainer.addView(deepSticky, realViewIndex)
                deepSticky.attachOverflowChild(parentContainer)
                val layoutSize = deepSticky.layoutSize
                if (layoutSize != null) {
                    deepSticky.setLayoutSize(layoutSize)
                }
            }
            // The placeholder and header are unlinked in both directions.
            container.stickyHeaderView = null
        }

        view.parentContainer = null
    }
}
