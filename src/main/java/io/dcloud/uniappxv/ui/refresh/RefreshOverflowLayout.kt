package io.dcloud.uniappxv.ui.refresh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.BaseRefreshLayout
import io.dcloud.uniappxv.OverflowClipHost
import io.dcloud.uniappxv.PullToRefreshLayout
import io.dcloud.uniappxv.StickyHeaderLayout
import io.dcloud.uniappxv.Transformable
import io.dcloud.uniappxv.UniTransformSpec
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import java.lang.ref.WeakReference

class RefreshOverflowLayout(context: Context, var innerView: View) : PullToRefreshLayout(context), Transformable, OverflowClipHost {
  var stickyHeaderLayout: StickyHeaderLayout? = null

  override val implView: ViewGroup // = this
    get() {
      return this
    }

  override var transformSpec = UniTransformSpec()

  override var skewMatrix: Matrix? = null

  init {
    val layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    if (refreshContent != null && refreshContent != innerView) {
      removeView(refreshContent);
    }
    refreshContent = innerView
    if (innerView.parent == null) {
      addView(innerView, layoutParams)
    }
  }

  override var hasLocalOverflowClipRef: Boolean = false

  override var pendingOverflowSync: Boolean = false

  override var registeredOverflowParent: WeakReference<ViewGroup>? = null

  override var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null

  override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null

  override var overflow: Int = Int.MIN_VALUE
    set(value) {
      val newOverflow = if (value == Int.MIN_VALUE) {
        Int.MIN_VALUE
      } else if (value == 0) {
        0
      } else {
        1
      }
      if (field == newOverflow) {
        return
      }
      field = newOverflow
      applyOverflowMode(newOverflow)
    }

  override fun hasOverflowOverride(): Boolean {
    return overflow != Int.MIN_VALUE;
  }

  override fun attachOverflowChild(parent: ViewGroup) {
    val needsOverflowSync: Boolean = needsOverflowSync()
    val hasOverflowContent: Boolean = hasOverflowContent()
    if (needsOverflowSync || hasOverflowContent) {
      if (needsOverflowSync) {
        updateOverflowParent(parent);
      }
      if (hasOverflowContent) {
        refreshOverflow();
      }
    }
  }

  override fun detachOverflowChild(parent: ViewGroup) {
    clearOverflowParent(parent);
    pendingOverflowSync = resolvedOverflow == 0;
  }

  override fun hasVisibleOverflowChild(parent: ViewGroup): Boolean {
    return parent is UniScrollContainer
  }

  override val resolvedOverflow: Int
    get() {
      if (this.overflow == Int.MIN_VALUE) {
        return 1;
      }
      // this.overflow get/set 的时候已经正常化过了，结果值只能是：0或者1
      return this.overflow
    }

  override fun dispatchDraw(canvas: Canvas) {
    if (!needsOverflowClip(implView)) {
      super.dispatchDraw(canvas);
      return;
    }
    applyStaticClip();
    val savedCount = saveOverflowClip(canvas);
    try {
      super.dispatchDraw(canvas);
    } finally {
      if (savedCount != -1) {
        canvas.restoreToCount(savedCount);
      }
    }
  }

  fun setRefresherMaxDragDistance(max: Float) {
    (getRefreshHeader() as BaseRefreshLayout?)?.let { refreshHeaderLayout ->
      val headerContainer = refreshHeaderLayout.view ?: return@let
      if (!max.isFinite() || max <= 0) {
        this.setMaxDragRate(2.5f);
      } else {
        val headerHeight = headerContainer.measuredHeight
        if (headerHeight > 1) {
          this.setMaxDragRate(max / headerHeight);
        } else {
          this.setMaxDragRate(2.5f)
        }
      }
    }
  }

  fun setRefresherThreshold (threshold: Float) {
    (getRefreshHeader() as BaseRefreshLayout?)?.let { refreshHeaderLayout ->
      val headerContainer = refreshHeaderLayout.view ?: return@let
      val headerHeight = headerContainer.measuredHeight
      if (headerHeight > 1) {
        this.setHeaderTriggerRate(threshold / headerHeight);
      }
    }
  }

  override var transform: UniTransformSpec?
    get() {
      return transformSpec
    }
    set(spec) {
      super<Transformable>.transform = spec;
    }

  override fun draw(canvas: Canvas) {
    val skewMatrix = skewMatrix
      ?: return super.draw(canvas)

    applyOverflowMode(overflow)
    canvas.concat(skewMatrix)
    super.draw(canvas)
  }

  override var transformOrigin: FloatArray?
    get() {
      return super<Transformable>.transformOrigin
    }
    set(origin) {
      super<Transformable>.transformOrigin = origin;
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow();
    val stickyHeaderLayout = stickyHeaderLayout
    if (stickyHeaderLayout != null)
      stickyHeaderLayout.bringToFront();
    val refreshHeader = refreshHeader
    if (refreshHeader != null) {
      if (refreshHeader.spinnerStyle.front)
        (refreshHeader as BaseRefreshLayout).view.bringToFront();
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val stickyHeaderLayout = stickyHeaderLayout
    if (stickyHeaderLayout != null) {
      // 应该是盖住内容区
      stickyHeaderLayout.layout(0, 0, right - left, bottom - top)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val stickyHeaderLayout = stickyHeaderLayout
    if (stickyHeaderLayout != null) {
      measureChild(stickyHeaderLayout, widthMeasureSpec, heightMeasureSpec)
    }
  }

  override fun onViewAdded(child: View?) {
    super.onViewAdded(child)
    if (child is OverflowClipHost) {
      child.attachOverflowChild(this);
    }
  }

  override fun onViewRemoved(child: View) {
    if (child is OverflowClipHost) {
      child.detachOverflowChild(this);
    }
    super.onViewRemoved(child)
  }

  override fun setActiveOverflowTouchTarget(target: ViewGroup?) {
    super<OverflowClipHost>.setActiveOverflowTouchTarget(target)
  }
}
