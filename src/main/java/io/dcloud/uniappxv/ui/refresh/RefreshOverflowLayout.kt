/*
 * Wraps a given content view in a pull-to-refresh layout and adds an optional sticky header,
 * overflow clipping and a skew transform. The constructor installs innerView as the refresh
 * content. Measuring and layout size the sticky header over the whole layout, and attaching brings
 * it and an enabled refresh header to the front. Overflow is stored in normalized form and drives
 * the clipping in dispatchDraw. Added or removed children that are overflow hosts are linked to or
 * unlinked from this layout.
 */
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
import io.dcloud.uniappxv.implView
import io.dcloud.uniappxv.resolvedOverflow
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import java.lang.ref.WeakReference

class RefreshOverflowLayout(context: Context, var innerView: View) : PullToRefreshLayout(context), Transformable, OverflowClipHost {
  var stickyHeaderLayout: StickyHeaderLayout? = null

  override fun getImplView(): ViewGroup { // = this
      return this
    }

  private var transformSpec = UniTransformSpec()

  override fun getTransformSpec(): UniTransformSpec = transformSpec

  override fun setTransformSpec(spec: UniTransformSpec) {
    transformSpec = spec
  }

  @JvmField var skewMatrix: Matrix? = null

  override fun getSkewMatrix(): Matrix? = skewMatrix

  override fun setSkewMatrix(matrix: Matrix?) {
    skewMatrix = matrix
  }

  init {
    val layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    // Removes any earlier content view, so innerView is the only refresh content.
    if (refreshContent != null && refreshContent != innerView) {
      removeView(refreshContent);
    }
    refreshContent = innerView
    // Android throws when adding a view that already has a parent, so innerView is added only when
    // it is detached.
    if (innerView.parent == null) {
      addView(innerView, layoutParams)
    }
  }

  private var hasLocalOverflowClipRef: Boolean = false
  override fun getHasLocalOverflowClipRef(): Boolean = hasLocalOverflowClipRef
  override fun setHasLocalOverflowClipRef(value: Boolean) { hasLocalOverflowClipRef = value }

  private var pendingOverflowSync: Boolean = false
  override fun getPendingOverflowSync(): Boolean = pendingOverflowSync
  override fun setPendingOverflowSync(value: Boolean) { pendingOverflowSync = value }

  private var registeredOverflowParent: WeakReference<ViewGroup>? = null
  override fun getRegisteredOverflowParent(): WeakReference<ViewGroup>? = registeredOverflowParent
  override fun setRegisteredOverflowParent(ref: WeakReference<ViewGroup>?) { registeredOverflowParent = ref }

  private var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null
  override fun getRegisteredOverflowAncestorTail(): WeakReference<ViewGroup>? = registeredOverflowAncestorTail
  override fun setRegisteredOverflowAncestorTail(ref: WeakReference<ViewGroup>?) { registeredOverflowAncestorTail = ref }

  private var weakOverflowChildren: MutableList<WeakReference<ViewGroup>>? = null
  override fun getWeakOverflowChildren(): MutableList<WeakReference<ViewGroup>>? = weakOverflowChildren
  override fun setWeakOverflowChildren(list: MutableList<WeakReference<ViewGroup>>?) { weakOverflowChildren = list }

  /**
   * Int.MIN_VALUE means no overflow is set; otherwise only 0 or 1 is stored.
   */
  private var overflow: Int = Int.MIN_VALUE
  override fun getOverflow(): Int = overflow
  override fun setOverflow(value: Int) {
      // 0 stays 0, and any other value except Int.MIN_VALUE becomes 1. For example, setOverflow(5)
      // stores 1, and a later setOverflow(-3) also gives 1 and returns early without reapplying.
      val newOverflow = if (value == Int.MIN_VALUE) {
        Int.MIN_VALUE
      } else if (value == 0) {
        0
      } else {
        1
      }
      if (overflow == newOverflow) {
        return
      }
      overflow = newOverflow
      applyOverflowMode(newOverflow)
    }

  override fun hasOverflowOverride(): Boolean {
    return overflow != Int.MIN_VALUE;
  }

  override fun attachOverflowChild(parent: ViewGroup) {
    // Each step can run alone: the parent link is updated when a sync is needed, and the overflow
    // is refreshed when there is overflow content.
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
    // Leaves a sync pending for the next attach only when overflow resolves to 0.
    pendingOverflowSync = resolvedOverflow == 0;
  }

  override fun hasVisibleOverflowChild(parent: ViewGroup): Boolean {
    // Only a UniScrollContainer parent counts as showing overflow children.
    return parent is UniScrollContainer
  }

  override fun getResolvedOverflow(): Int {
      // An unset overflow resolves to 1, so it acts like any non-zero value.
      if (this.overflow == Int.MIN_VALUE) {
        return 1;
      }
      // this.overflow get/set 的时候已经正常化过了，结果值只能是：0或者1
      return this.overflow
    }

  override fun dispatchDraw(canvas: Canvas) {
    // implView is this layout itself, so the clip work is skipped when its overflow is not active.
    if (!isOverflowActive(implView)) {
      super.dispatchDraw(canvas);
      return;
    }
    applyStaticClip();
    // A saved count of -1 is not restored. Any other count is restored in finally, so the clip
    // ends with child drawing even if drawing throws.
    val savedCount = saveOverflowClip(canvas);
    try {
      super.dispatchDraw(canvas);
    } finally {
      if (savedCount != -1) {
        canvas.restoreToCount(savedCount);
      }
    }
  }

  /**
   * Does nothing when there is no refresh header or its view is null.
   */
  fun setRefresherMaxDragDistance(max: Float) {
    (getRefreshHeader() as BaseRefreshLayout?)?.let { refreshHeaderLayout ->
      val headerContainer = refreshHeaderLayout.view ?: return@let
      // Turns a pixel distance into a multiple of the header height: max 300 with a 120 px header
      // gives 2.5. Non-finite or non-positive values, or a header measured at 1 px or less, fall
      // back to 2.5.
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
      // The same conversion applies here: 60 over a 120 px header gives 0.5. At 1 px or less the
      // trigger rate is left unchanged.
      if (headerHeight > 1) {
        this.setHeaderTriggerRate(threshold / headerHeight);
      }
    }
  }

  override fun getTransform(): UniTransformSpec {
      return transformSpec
    }
  override fun setTransform(spec: UniTransformSpec?) {
      super<Transformable>.setTransform(spec);
    }

  override fun draw(canvas: Canvas) {
    val skewMatrix = skewMatrix
      ?: return super.draw(canvas)

    // Reapplies the overflow mode, then concatenates the skew before super.draw, so the background
    // and children are drawn skewed.
    applyOverflowMode(overflow)
    canvas.concat(skewMatrix)
    super.draw(canvas)
  }

  override fun getTransformOrigin(): FloatArray? {
      return super<Transformable>.getTransformOrigin()
    }
  override fun setTransformOrigin(origin: FloatArray?) {
      super<Transformable>.setTransformOrigin(origin);
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow();
    // The sticky header comes to the front first and the enabled refresh header last, so the
    // refresh header ends up above it.
    val stickyHeaderLayout = stickyHeaderLayout
    if (stickyHeaderLayout != null)
      stickyHeaderLayout.bringToFront();
    val refreshHeader = refreshHeader
    if (refreshHeader != null) {
      if (refreshHeader.spinnerStyle.enabled)
        (refreshHeader as BaseRefreshLayout).view.bringToFront();
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val stickyHeaderLayout = stickyHeaderLayout
    // Spans the whole layout in local coordinates, from 0,0 to this view's width and height.
    if (stickyHeaderLayout != null) {
      // 应该是盖住内容区
      stickyHeaderLayout.layout(0, 0, right - left, bottom - top)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val stickyHeaderLayout = stickyHeaderLayout
    if (stickyHeaderLayout != null) {
      // Measured with this layout's own specs, so the full-size placement in onLayout has a
      // measured child.
      measureChild(stickyHeaderLayout, widthMeasureSpec, heightMeasureSpec)
    }
  }

  override fun onViewAdded(child: View?) {
    super.onViewAdded(child)
    // Lets a child that is an overflow host link itself to this layout.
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
