package io.dcloud.uniappxv

import android.view.View
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.UniNativeBaseView

/**
 * Refresh header that holds the view of a scroll-view's refresher slot: the content moves down to uncover it,
 * and its own height is the refresh height unless a trigger offset is set.
 */
class RefreshContainerView(
    view: View,
    val refresher: UniNativeBaseView,
    host: UniNativeScrollViewImpl,
    private val enableRefresh: Boolean
) : BaseRefreshLayout(view.context, host) {
    private var triggerOffset = -1

    init {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    fun setTriggerOffset(offset: Int) {
        triggerOffset = offset
    }

    override fun getTriggerOffset(): Int = triggerOffset

    fun getEnableRefresh(): Boolean = enableRefresh

    fun getRefreshHeight(): Int {
        val child = getChildAt(0) ?: return 0
        return if (child.height > 0) child.height else child.measuredHeight
    }

    override fun getSpinnerStyle(): ToggleFlag = ToggleFlag.DISABLED
}
