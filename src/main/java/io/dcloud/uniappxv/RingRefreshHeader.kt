/*
 * Shows pull-to-refresh progress as a ring loader centered in a header at least 60dp tall. While
 * the user drags, onMoving turns the paused ring in step with pull progress and fades it in.
 * setRefreshLayout sets it spinning at full opacity. setupRefreshKernel returns it to hidden,
 * stopped and unrotated.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.ui.RingLoadingView
import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout

internal class RingRefreshHeader(
    context: Context,
    scrollView: UniNativeScrollViewImpl
) : BaseRefreshLayout(context, scrollView) {
    private lateinit var ringLoadingView: RingLoadingView
    /**
     * The guard lets the color be set before the ring exists; init copies the stored value into
     * the new ring.
     */
    var ringColor: Int = Color.BLACK
        set(value) {
            field = value
            if (::ringLoadingView.isInitialized) {
                ringLoadingView.setRingColor(value)
            }
        }

    init {
        val scale = resources.displayMetrics.density
        ringLoadingView = RingLoadingView(context).apply {
            setRingColor(this@RingRefreshHeader.ringColor)
            setPaused(true)
            visibility = View.INVISIBLE
        }
        val loadingSize = (24 * scale).toInt()
        addView(ringLoadingView, FrameLayout.LayoutParams(loadingSize, loadingSize).also {
            it.gravity = Gravity.CENTER
        })
        minimumHeight = (60 * scale).toInt()
    }

    /**
     * Returns 0 after resetting the ring, so a new pull starts from an invisible, motionless ring.
     */
    override fun setupRefreshKernel(layout: RefreshOverflowLayout): Int {
        ringLoadingView.stopLoading()
        ringLoadingView.visibility = View.INVISIBLE
        ringLoadingView.rotation = 0f
        return 0
    }

    override fun onMoving(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        headerHeight: Int,
        maxDragHeight: Int
    ) {
        super.onMoving(isDragging, percent, offset, headerHeight, maxDragHeight)
        if (isDragging) {
            if (ringLoadingView.visibility != View.VISIBLE) {
                ringLoadingView.visibility = View.VISIBLE
            }
            // 拖拽期只随下拉比例旋转，不进入自转状态。
            ringLoadingView.setPaused(true)
            // 仅根据当前下拉比例映射一次角度，上滑/下滑都能反映比例变化。
            ringLoadingView.rotation = 270f * percent
            // Alpha stays 0 below 30% pull, then ramps as percent minus 0.3 (0.9 gives 0.6), and
            // snaps to 1 once the pull reaches 100%.
            if (percent < 0.3f) {
                ringLoadingView.alpha = 0f
            } else if (percent >= 1f){
                ringLoadingView.alpha = 1f
            }else{
                ringLoadingView.alpha = percent - 0.3f
            }
        }
    }

    /**
     * The provider argument is not used; entering refresh only makes the ring opaque and starts it
     * spinning.
     */
    override fun setRefreshLayout(provider: PullToRefreshLayout?) {
        ringLoadingView.visibility = View.VISIBLE
        ringLoadingView.alpha = 1f
        ringLoadingView.startLoading()
    }
}
