/*
 * Bridges the style, layout and transform calls of UniNativeBaseView onto the host view returned
 * by getHostView(). Style setters change a lazily created BackgroundStyle, the padding rect or the
 * box-shadow extension, then call scheduleLayout, which queues at most one refreshLayout pass on
 * the page's DOM task queue. That pass redraws the background, turns borders, padding and shadow
 * extension into view padding or LayoutListener callbacks, and retries z-index reordering.
 * layout() caches each incoming rectangle, adjusts it for flattened parents, full-screen views,
 * refresher slots and shadow extension, then re-applies transforms. Transforms that arrive before
 * the view has a size are parked and flushed from the same queue. getBoundingClientRect and the
 * companion helpers share static buffers and are meant for the UI thread.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup

import androidx.collection.SparseArrayCompat

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniCSSBackdropFilter
import io.dcloud.uniappxv.runtime.UniCSSBackdropFilterBlur
import io.dcloud.uniappxv.runtime.UniCSSBackdropFilterNone
import io.dcloud.uniappxv.runtime.UniCSSDisplayType
import io.dcloud.uniappxv.runtime.UniCSSPositionType
import io.dcloud.uniappxv.runtime.UniCSSTransformFunction
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniCSSVisibilityType
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeBorder
import io.dcloud.uniappxv.runtime.UniNativeBorderColors
import io.dcloud.uniappxv.runtime.UniNativeBorderRadiuses
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBorderStyles
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeOverflowType
import io.dcloud.uniappxv.runtime.UniNativePointerEventType
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.runtime.UniTransition
import io.dcloud.uniappxv.ui.OverflowViewGroup
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

import java.util.ArrayList

import kotlin.math.roundToInt

/**
 * Subclasses provide the host view; nodeId is reported by getNodeId, and runtimeContext supplies
 * the DOM task queue, the rpx pending set, the body view, the page view and the activity used
 * throughout this class.
 */
abstract class NativeNodeBase(
    @JvmField val nodeId: Int,
    val runtimeContext: UniPageImpl2
) : UniNativeBaseView {

    /** 避免重复下发相同 padding/偏移 */
    var lastPaddingLeft = Int.MIN_VALUE
    /**
     * lastPadding* hold the box-shadow extension last reported by hasPaddingChanged; starting at
     * Int.MIN_VALUE makes the first comparison report a change even when the extension is 0, and
     * destroy restores that start value.
     */
    var lastPaddingTop = Int.MIN_VALUE
    var lastPaddingRight = Int.MIN_VALUE
    var lastPaddingBottom = Int.MIN_VALUE
    /**
     * appliedPadding* hold the values last passed to setPadding on a host that is not a
     * LayoutListener; the Int.MIN_VALUE start forces the first refresh to call setPadding, even
     * with zeros.
     */
    var appliedPaddingLeft = Int.MIN_VALUE
    var appliedPaddingTop = Int.MIN_VALUE
    var appliedPaddingRight = Int.MIN_VALUE
    var appliedPaddingBottom = Int.MIN_VALUE

    /**
     * Only one of two conditions for flattening; canFlatten also requires
     * FlattenSupport.isEnabled(), and layout() and backgroundColor() consult canFlatten rather
     * than this field.
     */
    @JvmField
    var flatten = false
    /**
     * CSS text of the last parsed backdrop-filter, returned by getStyleAny(112); destroy puts it
     * back to "none".
     */
    open var backdropFilterValue = "none"
    /**
     * Parsed blur radius; it is converted with ValueHelper.value2px whenever it is pushed to a
     * BackdropBlurHost, and null is pushed as 0f.
     */
    open var backdropBlurRadius: UniCSSUnitValue? = null
    /**
     * CSS padding set by padding(); refreshLayout adds it to the border widths to form
     * totalPadding*, and getContentRect subtracts it from the border box.
     */
    open var padding: FloatRect? = null
    /**
     * Style values that use unit 3 (rpx per the backdrop-filter comment below), keyed by the same
     * numbers setStyleAny uses; any entry registers this node in runtimeContext.pendingSet.
     */
    @JvmField var rpxValues: SparseArrayCompat<UniCSSUnitValue>? = null

    /**
     * Default reports the attribute as not handled; setAnyAttribute returns whatever this answers,
     * so subclasses override it to accept attributes.
     */
    open fun handleAttribute(key: String, value: Any?): Boolean {
        return false
    }

    /**
     * Created on first use by ensureStyle and dropped by destroy, so a read after destroy starts
     * from a fresh, empty style.
     */
    private var style: BackgroundStyle? = null

    fun ensureStyle(): BackgroundStyle {
        if (style == null) {
            style = BackgroundStyle()
        }
        return style!!
    }

    /**
     * Both the flag from setFlatten and the global FlattenSupport switch must be on; with either
     * off, layout() takes the non-flattened path.
     */
    fun canFlatten(): Boolean {
        return flatten && FlattenSupport.isEnabled()
    }

    /**
     * After each layout the listener gets onNativeLayoutEnd, but only when it reports callbacks;
     * setStyleAny key 64 also hands string backgrounds to it when it is present.
     */
    open var nativeLayoutListener: UniElementImpl? = null

    /**
     * These four ints are only stored and read back by the getters and getStyleAny;
     * applyVisibility is the only code that turns displayType and visibilityType into view state.
     */
    private var pointerEventType = 0
    private var displayType = 0
    private var visibilityType = 0
    private var positionType = 0
    /**
     * A refresher slot is excluded from the flattened layout path and has its position zeroed
     * inside a RefreshContainerView.
     */
    private var slotType: Int = UniNativeSlotType.none

    private var extMap: Map<Any?, Any?>? = null
    /**
     * True while a ZIndexAttachListener is registered; each refreshLayout then retries the z-index
     * reorder and removes the listener once it succeeds.
     */
    private var attachListening = false

    /**
     * attachedView and attachListener are kept as a pair so detachAttachListener can unregister
     * exactly the listener that was added.
     */
    var attachedView: View? = null

    var attachListener: ZIndexAttachListener? = null

    /**
     * Rounded sum of CSS padding and border width per side, written by refreshLayout;
     * hasInnerOffsetChanged compares these against lastTotalPadding*.
     */
    var totalPaddingLeft: Int = 0
    var totalPaddingTop: Int = 0
    var totalPaddingRight: Int = 0
    var totalPaddingBottom: Int = 0

    /**
     * hasTransform is a cached flag that lets layout() skip applyTransform; it is true when either
     * transform list is non-empty, an origin is set, or anything is still pending, so every
     * mutation of those fields is followed by a call here.
     */
    fun updateHasTransform() {
        hasTransform = (!transforms.isNullOrEmpty())
                || (!internalTransforms.isNullOrEmpty())
                || transformOrigin != null
                || (!pendingTransforms.isNullOrEmpty())
                || pendingTransformOrigin != null
    }

    /**
     * Content box is the border box minus borders and padding, converted to dip. Example: box
     * (0,0,100,50), 2 px borders, padding 10 left and right and 5 top and bottom give x 12, y 7,
     * width 76, height 36 before value2dip. Nothing is clamped, so width or height goes negative
     * when borders plus padding exceed the box.
     */
    final override fun getContentRect(): DOMRect? {
        // The border box comes from cachedLayout or the host's layoutSize, via
        // applyStyleLayoutSize; with neither, there is no rectangle to report.
        val borderBoxLayout = getBorderBoxLayout() ?: return null
        val borderDrawable = ensureStyle().borderDrawable
        // Borders count only when a border drawable exists; without one each side is taken as 0.
        val borderList = borderDrawable?.let {
            FloatRect(
                it.getBorderWidth(BorderSide.LEFT),
                it.getBorderWidth(BorderSide.TOP),
                it.getBorderWidth(BorderSide.RIGHT),
                it.getBorderWidth(BorderSide.BOTTOM)
            )
        }
        val borderedLeft = borderList?.left ?: 0f
        val borderedTop = borderList?.top ?: 0f
        val borderedRight = borderList?.right ?: 0f
        val borderedBottom = borderList?.bottom ?: 0f

        val tmpPadding = padding
        val paddingLeft = tmpPadding?.left ?: 0f
        val paddingTop = tmpPadding?.top ?: 0f
        val paddingRight = tmpPadding?.right ?: 0f
        val paddingBottom = tmpPadding?.bottom ?: 0f

        // 1. 计算 X
        // 左侧内边 = 边框 + 内边距
        val x = borderBoxLayout.left + borderedLeft + paddingLeft

        // 2. 计算 Y
        // 顶部内边 = 边框 + 内边距
        val y = borderBoxLayout.top + borderedTop + paddingTop

        // 3. 计算 Width
        // Width = BorderBoxWidth - 左边框 - 右边框 - 左内边距 - 右内边距
        val withoutBorderLeft =
            borderBoxLayout.width - borderedLeft - borderedRight - paddingLeft - paddingRight

        // 4. 计算 Height
        // Height = BorderBoxHeight - 上边框 - 下边框 - 上内边距 - 下内边距
        val withoutBorderBottom =
            borderBoxLayout.height - borderedTop - borderedBottom - paddingTop - paddingBottom

        val contentRect = DOMRect(
            ValueHelper.value2dip(x),
            ValueHelper.value2dip(y),
            ValueHelper.value2dip(withoutBorderLeft),
            ValueHelper.value2dip(withoutBorderBottom)
        )

        return contentRect
    }

    /**
     * Without a host view this answers false.
     */
    final override fun isRealNativeView(): Boolean {
        val hostView = getHostView()
        return hostView?.isRealNativeView == true
    }

    /**
     * Not CSS padding: this field, paddingBottom and paddingLeft/paddingTop below hold the outer
     * box-shadow extension, filled by boxShadow() and zeroed for none or inset shadows. layout()
     * grows layoutSize by them, refreshLayout adds them to view padding, and getBoundingClientRect
     * starts the box at paddingLeft/paddingTop.
     */
    var paddingRight: Int = 0
    var paddingBottom: Int = 0

    /**
     * Compare-and-update: a change is reported once and the snapshot is then advanced, so a second
     * call with the same totals returns false. Example: totals go from 0 to 12 on the left, the
     * first call returns true and stores 12, the next returns false.
     */
    fun hasInnerOffsetChanged(): Boolean {
        val changed = !(lastTotalPaddingLeft == totalPaddingLeft && lastTotalPaddingTop == totalPaddingTop
                && lastTotalPaddingRight == totalPaddingRight && lastTotalPaddingBottom == totalPaddingBottom)
        if (changed) {
            lastTotalPaddingLeft = totalPaddingLeft
            lastTotalPaddingTop = totalPaddingTop
            lastTotalPaddingRight = totalPaddingRight
            lastTotalPaddingBottom = totalPaddingBottom
        }
        return changed
    }

    /**
     * Int.MIN_VALUE can never equal a rounded total, so the first refresh always reports a changed
     * inner offset.
     */
    var lastTotalPaddingLeft = Int.MIN_VALUE
    var lastTotalPaddingTop = Int.MIN_VALUE
    var lastTotalPaddingRight = Int.MIN_VALUE
    var lastTotalPaddingBottom = Int.MIN_VALUE
    var paddingLeft: Int = 0
    var paddingTop: Int = 0
    /**
     * Set by scheduleLayout and cleared only after refreshLayout completes, so any number of
     * setter calls before the queued task runs collapse into one refresh.
     */
    var updateScheduled: Boolean = false
    /**
     * Same single-queue guard for flushTransform, cleared at the start of the flush.
     */
    private var transformScheduled = false
    /**
     * User transforms (transform()) and internal transforms (transformInternal()) are kept apart
     * and combined by mergedTransforms, internal first.
     */
    var transforms: UTSArray<UniCSSTransformFunction>? = null
    var internalTransforms: UTSArray<UniCSSTransformFunction>? = null
    var transformOrigin: UniCSSTransformOrigin? = null
    /**
     * Transform values that arrived while the view measured 0x0; flushTransform applies them later
     * from the DOM task queue.
     */
    private var pendingTransforms: UTSArray<UniCSSTransformFunction>? = null
    private var pendingTransformOrigin: UniCSSTransformOrigin? = null
    private var hasTransform: Boolean = false
    /**
     * Size the transform was last computed for; applyTransform returns early when the border box
     * still has this size.
     */
    private var lastTransformWidth = Int.MIN_VALUE
    private var lastTransformHeight = Int.MIN_VALUE
    @JvmField
    var transition: UniTransition? = null
    /**
     * Whether this node is currently in runtimeContext.pendingSet; it keeps add and remove calls
     * paired.
     */
    private var rpxRegistered = false

    /**
     * Adds a task that calls runScheduledRefresh to the page DOM task queue and asks the queue to
     * schedule; while the flag is set, later calls return at once.
     */
    fun scheduleLayout() {
        if (updateScheduled) {
            return
        }
        updateScheduled = true
        val queue = runtimeContext.domTaskQueue.value
        queue.tasks.add(Task { runScheduledRefresh() })
        queue.schedule()
    }

    /**
     * Re-applies the background, pushes blur bounds and radius to a BackdropBlurHost, turns
     * padding plus borders plus shadow extension into view padding or LayoutListener callbacks,
     * and finally retries a pending z-index reorder.
     */
    open fun refreshLayout() {
        val layout = cachedLayout ?: getNativeLayout()
        ensureStyle().applyBackground(getHostView(), layout)
        (getHostView() as? BackdropBlurHost)?.let { host ->
            host.setCaptureBounds(paddingLeft, paddingTop, paddingRight, paddingBottom)
            // Capture bounds are the shadow extension, and the blur radius is converted to pixels;
            // no radius sends 0f.
            host.setBackdropBlurRadius(backdropBlurRadius?.let { ValueHelper.value2px(it).toFloat() } ?: 0f)
        }

        getHostView()?.let { target ->
            val borderList = ensureStyle().borderDrawable?.let {
                FloatRect(
                    it.getBorderWidth(BorderSide.LEFT),
                    it.getBorderWidth(BorderSide.TOP),
                    it.getBorderWidth(BorderSide.RIGHT),
                    it.getBorderWidth(BorderSide.BOTTOM)
                )
            }
            // Padding and border rectangles are the inputs; either one existing, or any shadow
            // extension, selects the accumulate branch.
            val d = padding
            val hasTotalPadding = d != null || borderList != null
            val hasPadding = paddingLeft != 0 || paddingTop != 0
                    || paddingRight != 0 || paddingBottom != 0
            // Example: padding 10 all round, 2 px borders and a shadow extension of 4 give
            // totalPadding* of 12 and, on a plain host, setPadding(16, 16, 16, 16).
            if (hasTotalPadding || hasPadding) {
                val totalPL = (d?.left ?: 0f) + (borderList?.left ?: 0f)
                val totalPT = (d?.top ?: 0f) + (borderList?.top ?: 0f)
                val totalPR = (d?.right ?: 0f) + (borderList?.right ?: 0f)
                val totalPB = (d?.bottom ?: 0f) + (borderList?.bottom ?: 0f)
                totalPaddingLeft = totalPL.roundToInt()
                totalPaddingTop = totalPT.roundToInt()
                totalPaddingRight = totalPR.roundToInt()
                totalPaddingBottom = totalPB.roundToInt()
                // A LayoutListener host gets callbacks instead of setPadding: onFinished when the
                // border-plus-padding totals changed, onLayoutChanged with the shadow extension
                // when that changed. Both checks run before either callback so both snapshots
                // advance in the same pass.
                if (target is LayoutListener) {
                    val layoutChanged = hasInnerOffsetChanged()
                    val sizeChanged = hasPaddingChanged()
                    if (layoutChanged) target.onFinished()
                    if (sizeChanged) {
                        target.onLayoutChanged(
                            paddingLeft,
                            paddingTop,
                            paddingRight,
                            paddingBottom
                        )
                    }
                } else {
                    // Plain hosts receive total padding plus shadow extension in a single
                    // setPadding call.
                    val finalPL = totalPaddingLeft + paddingLeft
                    val finalPT = totalPaddingTop + paddingTop
                    val finalPR = totalPaddingRight + paddingRight
                    val finalPB = totalPaddingBottom + paddingBottom
                    // setPadding is skipped when the same four values were already applied.
                    val needsApply =
                        appliedPaddingLeft != finalPL || appliedPaddingTop != finalPT ||
                                appliedPaddingRight != finalPR || appliedPaddingBottom != finalPB
                    if (needsApply) {
                        appliedPaddingLeft = finalPL
                        appliedPaddingTop = finalPT
                        appliedPaddingRight = finalPR
                        appliedPaddingBottom = finalPB
                        target.setPadding(finalPL, finalPT, finalPR, finalPB)
                    }
                }
            } else {
                // 无边框、内边距与阴影扩展时清空累积 padding
                totalPaddingLeft = 0
                totalPaddingTop = 0
                totalPaddingRight = 0
                totalPaddingBottom = 0
                paddingLeft = 0
                paddingTop = 0
                paddingRight = 0
                paddingBottom = 0
                // The change detectors still run with zeros, so a LayoutListener hears about the
                // drop to zero exactly once.
                if (target is LayoutListener) {
                    val layoutChanged = hasInnerOffsetChanged()
                    val sizeChanged = hasPaddingChanged()
                    if (layoutChanged) target.onFinished()
                    if (sizeChanged) target.onLayoutChanged(0, 0, 0, 0)
                } else {
                    // The Int.MIN_VALUE start counts as non-zero, so a view that never had padding
                    // still gets an explicit setPadding(0, 0, 0, 0) on its first refresh.
                    val needsZero = appliedPaddingLeft != 0 || appliedPaddingTop != 0 ||
                            appliedPaddingRight != 0 || appliedPaddingBottom != 0
                    if (needsZero) {
                        appliedPaddingLeft = 0
                        appliedPaddingTop = 0
                        appliedPaddingRight = 0
                        appliedPaddingBottom = 0
                        target.setPadding(0, 0, 0, 0)
                    }
                }
            }
        }

        // Retry for a z-index change that could not be applied when it was set; once reordering
        // succeeds the attach listener is removed and this branch stops running.
        if (attachListening) {
            val target = getHostView()
            if (target != null &&
                reorderChildByZIndex(target, target.zIndex)
            ) {
                detachAttachListener()
            }
        }
    }

    /**
     * Same compare-and-update rule as hasInnerOffsetChanged, applied to the shadow extension.
     */
    fun hasPaddingChanged(): Boolean {
        val changed = !(lastPaddingLeft == paddingLeft && lastPaddingTop == paddingTop
                && lastPaddingRight == paddingRight && lastPaddingBottom == paddingBottom)
        if (changed) {
            lastPaddingLeft = paddingLeft
            lastPaddingTop = paddingTop
            lastPaddingRight = paddingRight
            lastPaddingBottom = paddingBottom
        }
        return changed
    }

    /**
     * Recomputes the merged transform and the origin against the current border-box size, but only
     * when a transform exists, the host is Transformable and the size differs from the last one
     * used.
     */
    fun applyTransform() {
        if (!hasTransform) {
            return
        }
        val target = getHostView()
        val transformable = target as? Transformable ?: return
        val borderBoxLayout = applyStyleLayoutSize(getHostView()) ?: return
        val width = borderBoxLayout.width
        val height = borderBoxLayout.height
        // A list change at an unchanged size is not handled here; transform() and
        // transformInternal() apply those directly through applyTransformArray.
        if (width == lastTransformWidth && height == lastTransformHeight) {
            return
        }
        lastTransformWidth = width
        lastTransformHeight = height
        // 更新汇总后存储的转换数组
        if (!transforms.isNullOrEmpty()) {
            transformable.setTransform(
                UniCSSTransformHelper.computeTransformValues(mergedTransforms(), width, height)
            )
            pendingTransforms = null
        } else if (!internalTransforms.isNullOrEmpty()) {
            transformable.setTransform(
                UniCSSTransformHelper.computeTransformValues(mergedTransforms(), width, height)
            )
            pendingTransforms = null
        }
        // Origin x resolves against the width and y against the height, with 0f as the fallback.
        transformOrigin?.let {
            transformable.setTransformOrigin(
                floatArrayOf(
                    UniCSSTransformHelper.resolveUnitValue(it.x, width, 0f),
                    UniCSSTransformHelper.resolveUnitValue(it.y, height, 0f)
                )
            )
            pendingTransformOrigin = null
        }
        // Clearing the pending fields may turn hasTransform off only when no transform list or
        // origin remains.
        updateHasTransform()
    }

    /**
     * Applies the given list immediately when the border box has a size; when both width and
     * height are 0 it parks the list and queues flushTransform. A box such as 0x40 applies at
     * once. Returns this for chaining.
     */
    fun applyTransformArray(transform: UTSArray<UniCSSTransformFunction>): NativeNodeBase {
        val target = getHostView()
        val transformable = target as? Transformable ?: return this
        val borderBoxLayout = applyStyleLayoutSize(getHostView())
        val width = borderBoxLayout?.width ?: 0
        val height = borderBoxLayout?.height ?: 0
        // Missing layout counts as 0x0 here as well, so a node that has not been laid out always
        // defers.
        if (width == 0 && height == 0) {
            pendingTransforms = transform
            scheduleTransform()
            return this
        }
        transformable.setTransform(
            UniCSSTransformHelper.computeTransformValues(transform, width, height)
        )
        pendingTransforms = null
        lastTransformWidth = width
        lastTransformHeight = height
        return this
    }

    /**
     * At most one flush is queued at a time; later calls return until flushTransform runs.
     */
    fun scheduleTransform() {
        if (transformScheduled) {
            return
        }
        transformScheduled = true
        val queue = runtimeContext.domTaskQueue.value
        queue.tasks.add(Task { flushTransform() })
        queue.schedule()
    }

    /**
     * Applies whatever is pending with the size available at run time, even if it is still 0x0,
     * and records that size so the next applyTransform at the same size is skipped.
     */
    private fun flushTransform() {
        transformScheduled = false
        val target = getHostView()
        val transformable = target as? Transformable ?: return
        val borderBoxLayout = applyStyleLayoutSize(getHostView())
        val width = borderBoxLayout?.width ?: 0
        val height = borderBoxLayout?.height ?: 0
        // Only pending values are touched; a flush with nothing pending just updates the size
        // record and the flag.
        val pending = pendingTransforms
        if (pending != null) {
            transformable.setTransform(
                UniCSSTransformHelper.computeTransformValues(pending, width, height)
            )
            pendingTransforms = null
        }
        pendingTransformOrigin?.let {
            transformable.setTransformOrigin(
                floatArrayOf(
                    UniCSSTransformHelper.resolveUnitValue(it.x, width, 0f),
                    UniCSSTransformHelper.resolveUnitValue(it.y, height, 0f)
                )
            )
            pendingTransformOrigin = null
        }
        lastTransformWidth = width
        lastTransformHeight = height
        updateHasTransform()
    }

    /**
     * Returns one of the two lists itself when only one is non-empty, an empty array when both are
     * empty, and otherwise a new array with internal functions before user ones. Example: internal
     * [translate] and user [rotate] give [translate, rotate], each element passed through
     * UniCSSTransformHelper.appendTransformFunction.
     */
    fun mergedTransforms(): UTSArray<UniCSSTransformFunction> {
        val internal = internalTransforms
        val public = transforms
        val iEmpty = internal.isNullOrEmpty()
        val pEmpty = public.isNullOrEmpty()
        if (iEmpty && pEmpty) return utsArrayOf()
        if (iEmpty) return public ?: utsArrayOf()
        if (pEmpty) return internal ?: utsArrayOf()
        // 两者都非空：内部在前，用户级（public）在后
        val merged = ArrayList<UniCSSTransformFunction>(internal!!.size + public!!.size)
        for (f in internal) UniCSSTransformHelper.appendTransformFunction(merged, f)
        for (f in public) UniCSSTransformHelper.appendTransformFunction(merged, f)
        return utsArrayOf(*merged.toTypedArray())
    }

    /**
     * Last layout accepted by layout(), after full-screen and refresher zeroing but before
     * flattened-parent compensation; refreshLayout, applyStyleLayoutSize and boxShadow read it
     * back.
     */
    var cachedLayout: UniNativeLayout? = null

    /**
     * Two paths. The flattened path stores the layout unchanged; the other path copies and adjusts
     * it for full-screen, refresher and flattened parents and adds the shadow extension. Both end
     * by notifying the layout listener and re-applying transforms, so the layout size is in place
     * before either step.
     */
    override fun layout(layout: UniNativeLayout) {
        val target = getHostView() ?: return
        // Flattening is taken only with flattening enabled, a host that is not a real native view,
        // a slot other than refresher and no shadow extension, because that path cannot enlarge
        // layoutSize.
        if (canFlatten() &&
            !target.isRealNativeView &&
            slotType != UniNativeSlotType.refresher &&
            paddingLeft == 0 && paddingTop == 0 && paddingRight == 0 && paddingBottom == 0
        ) {
            // The layout object is stored as given, without a copy, both as cachedLayout and as
            // the host layoutSize.
            cachedLayout = layout
            applyStyleLayout(target, layout)
            target.layoutSize = layout
            // onNativeLayoutEnd 只在布局真正发生时触发（确保矩阵是最新的）
            val listener = nativeLayoutListener
            if (listener != null && listener.hasNativeLayoutEndCallbacks()) {
                listener.onNativeLayoutEnd()
            }
            // applyTransform runs after layoutSize is set, so it sees the new size and can skip
            // when the size is unchanged.
            if (hasTransform) {
                applyTransform()
            }
        } else {
            var actualLayout = layout
            // A copy is made so zeroing left and top below never changes the caller's layout
            // object.
            if (target.androidView?.tag == "UNI_FULL_SCREEN_TAG") {
                actualLayout = layout.copy()
            }
            // 全屏视图使用副本，并把位置归零
            if (actualLayout !== layout) {
                actualLayout.left = 0
                actualLayout.top = 0
            }
            // A refresher placed directly in a RefreshContainerView is always positioned at 0,0;
            // the copy leaves the incoming object untouched.
            if (slotType == UniNativeSlotType.refresher) {
                val parentView = target.androidView?.parent
                if (parentView is RefreshContainerView &&
                    (actualLayout.left != 0 || actualLayout.top != 0)
                ) {
                    actualLayout = actualLayout.copy(left = 0, top = 0)
                }
            }
            // Cached before the flattened-parent and render-offset corrections, so a later
            // re-layout from the cache applies those corrections once.
            cachedLayout = actualLayout
            applyStyleLayout(target, actualLayout)
            // 同步 flatten 状态到 ui 层，供子孙级做自适应清理
            val logicalFlatten = canFlatten()
            if (target is FlatLayoutHost) {
                val uiTarget2 = (target as OverflowViewGroup)
                uiTarget2.logicalFlatten = logicalFlatten
                uiTarget2.rawFlatLayout =
                    if (logicalFlatten) actualLayout.copy() else null
            }
            // A real native view under a logically flattened parent is positioned relative to that
            // parent's raw flat position, because the flattened parent's own rectangle is not
            // applied to its children. Example: parent raw at (40,60), child at (50,70) becomes
            // (10,10).
            if (target.isRealNativeView) {
                val parent = target.androidView?.parent
                val protectionParent = (parent as? FlatLayoutHost) ?: (target.parentView as? FlatLayoutHost)
                if (protectionParent != null) {
                    val protectionParentUi = (protectionParent as OverflowViewGroup)
                    // The parent's rawFlatLayout is preferred, with its layoutSize as fallback;
                    // with neither, no correction is made.
                    if (protectionParentUi.logicalFlatten) {
                        val protectRawFlatLayout = protectionParentUi.rawFlatLayout
                            ?: (protectionParent as? NativeViewHost)?.layoutSize

                        // A child that is itself a FlatLayoutHost records the subtracted parent
                        // offset.
                        if (protectRawFlatLayout != null) {
                            (target as? FlatLayoutHost)?.let {
                                val d = it as OverflowViewGroup
                                d.appliedFlatFallbackParentLeft = protectRawFlatLayout.left
                                d.appliedFlatFallbackParentTop = protectRawFlatLayout.top
                            }
                            actualLayout = actualLayout.copy(
                                left = actualLayout.left - protectRawFlatLayout.left,
                                top = actualLayout.top - protectRawFlatLayout.top
                            )
                        }
                    }
                }
                // 补偿父容器在扁平化时记录的子视图渲染偏移
                if (!target.isAttached()) {
                    // For a real native view that is not attached, the render offset recorded by a
                    // RenderOffsetContainer parent is added back. Example: offset (8,0) moves
                    // (10,10) to (18,10).
                    val protectZeroParent = target.androidView?.parent as? RenderOffsetContainer
                    if (protectZeroParent != null) {
                        val pui = (protectZeroParent as OverflowViewGroup)
                        val offsetLeft = pui.childRenderOffsetLeft
                        val offsetTop = pui.childRenderOffsetTop
                        if (offsetLeft != 0 || offsetTop != 0) {
                            actualLayout = actualLayout.copy(
                                left = actualLayout.left + offsetLeft,
                                top = actualLayout.top + offsetTop
                            )
                        }
                    }
                }
            }
            // The view is enlarged on every side by the shadow extension so the outer shadow has
            // room to draw. Example: layout (10,20,100,50) with extension 5 gives (5,15,110,60).
            target.layoutSize = if (paddingLeft != 0 || paddingTop != 0 ||
                paddingRight != 0 || paddingBottom != 0
            ) {
                UniNativeLayout(
                    actualLayout.left - paddingLeft,
                    actualLayout.top - paddingTop,
                    actualLayout.width + paddingLeft + paddingRight,
                    actualLayout.height + paddingTop + paddingBottom
                )
            } else {
                actualLayout
            }
            // onNativeLayoutEnd 只在布局真正发生时触发（确保矩阵是最新的）
            val listener = nativeLayoutListener
            // The listener is told only after layoutSize is final, so any matrix read in its
            // callbacks reflects this layout.
            if (listener != null && listener.hasNativeLayoutEndCallbacks()) {
                listener.onNativeLayoutEnd()
            }
            if (hasTransform) {
                applyTransform()
            }
        }
    }

    /**
     * Convenience overload that wraps the four ints in a UniNativeLayout and takes the main layout
     * path.
     */
    final override fun layout(left: Int, top: Int, width: Int, height: Int) {
        layout(UniNativeLayout(left, top, width, height))
    }

    /**
     * Redraws the background during layout only when a size change affects it: percentage radii
     * compared with fillWidth/fillHeight, or an outer shadow compared with
     * shadowWidth/shadowHeight. Because the result is style.dirty, a style already marked dirty by
     * a setter is redrawn here even at an unchanged size.
     */
    fun applyStyleLayout(target: NativeViewHost, layout: UniNativeLayout) {
        val style = ensureStyle()
        val bgRadius =
            if (style.topLeftRadius != null || style.topRightRadius != null || style.bottomLeftRadius != null || style.bottomRightRadius != null) {
                // 背景要支持百分比 圆角, 添加 有百分比单位的圆角, 需要设置 dirty 的逻辑, 在 fillWidth 或 fillHeight 变化时 更新背景
                if (style.hasPercentRadius()) {
                    // Width is tested first; height is tested only when the width matches, and
                    // either mismatch marks the style dirty.
                    if (style.fillWidth != layout.width) {
                        style.dirty = true
                    } else if (style.fillHeight != layout.height) {
                        style.dirty = true
                    }
                    style.dirty
                } else {
                    false
                }
            } else {
                false
            }

        // Inset shadows draw inside the box and never cause a redraw here.
        val boxShadow = style.boxShadow?.let { boxShadow ->
            if (!boxShadow.isInset) {
                if (style.shadowWidth != layout.width) {
                    style.dirty = true
                } else if (style.shadowHeight != layout.height) {
                    style.dirty = true
                }
                style.dirty
            } else {
                false
            }
        } ?: false
        if (!bgRadius && !boxShadow) {
            return
        }
        style.applyBackground(target, layout)
    }

    /**
     * Layout used for transforms, content rect and bounds. A RichTextView with its own layoutSize
     * keeps its position from the layout but takes width and height from that layoutSize. Example:
     * layout (10,10,100,0) with text size 100x48 gives (10,10,100,48).
     */
    fun applyStyleLayoutSize(target: NativeViewHost?): UniNativeLayout? {
        val layout = cachedLayout ?: getNativeLayout()
        if (target is RichTextView) {
            val size = target.layoutSize
            if (size != null) {
                // 位置取自当前布局，宽高取自 RichTextView 自身的 layoutSize
                return if (layout != null) {
                    layout.copy(width = size.width, height = size.height)
                } else {
                    size
                }
            }
        }
        return layout
    }

    /**
     * Tears down in order: the z-index attach listener, the blur, the transition, the layout
     * listener and cache, then all padding state back to its starting values, the style, the
     * scheduled flag and the rpx registration, and finally the host view, detaching it from the
     * body first if it is attached.
     */
    override fun destroy() {
        detachAttachListener()
        (getHostView() as? BackdropBlurHost)?.invalidateBlur()
        backdropBlurRadius = null
        backdropFilterValue = "none"
        transition?.let {
            it.cancel()
            transition = null
        }
        nativeLayoutListener = null
        cachedLayout = null
        totalPaddingLeft = 0
        totalPaddingTop = 0
        totalPaddingRight = 0
        totalPaddingBottom = 0
        hasTransform = false
        paddingLeft = 0
        paddingTop = 0
        paddingRight = 0
        paddingBottom = 0
        // The snapshots go back to Int.MIN_VALUE, not 0, so a refresh after destroy starts from
        // the same state as a new node.
        lastTotalPaddingLeft = Int.MIN_VALUE
        lastTotalPaddingTop = Int.MIN_VALUE
        lastTotalPaddingRight = Int.MIN_VALUE
        lastTotalPaddingBottom = Int.MIN_VALUE
        lastPaddingLeft = Int.MIN_VALUE
        lastPaddingTop = Int.MIN_VALUE
        lastPaddingRight = Int.MIN_VALUE
        lastPaddingBottom = Int.MIN_VALUE
        appliedPaddingLeft = Int.MIN_VALUE
        appliedPaddingTop = Int.MIN_VALUE
        appliedPaddingRight = Int.MIN_VALUE
        appliedPaddingBottom = Int.MIN_VALUE
        style = null
        updateScheduled = false
        // Leaving pendingSet must happen on the UI thread, which checkUIThread verifies.
        if (rpxRegistered) {
            ThreadManager.checkUIThread("unregisterRpxUpdateView must be called on UI thread")
            runtimeContext.pendingSet.value.remove(this)
            rpxRegistered = false
        }
        rpxValues?.clear()
        getHostView()?.let { target ->
            if (target.isAttached()) {
                // Attached hosts were moved under the body by position(); updateParent(target,
                // false) is called before the host view is destroyed.
                runtimeContext.bodyNativeView.updateParent(target, false)
            }
            target.destroy()
        }
    }

    /**
     * Removes focus from the Android view; with no Android view nothing happens.
     */
    final override fun blur() {
        val target = getAndroidView()
        target?.clearFocus()
    }

    /**
     * The color is always stored in the style; the return value is this for chaining.
     */
    override fun backgroundColor(color: Int?): UniNativeBaseView {
        val style = ensureStyle()
        style.setSolidColor(color)
        val target = getHostView()
        val viewNode = target as? AbstractViewNode
        // Fast path: a flattenable AbstractViewNode whose style can use a plain color drawable,
        // with no gradient and no shadow, gets the drawable set directly and skips the scheduled
        // refresh.
        if (viewNode != null && canFlatten() && style.useColorDrawable &&
            style.linearGradient == null && style.boxShadow == null
        ) {
            viewNode.setBackground(style.colorDrawable)
            return this
        }
        scheduleLayout()
        return this
    }

    /**
     * A gradient resets the style and is installed on the border drawable, created if needed; null
     * clears the gradient only when a border drawable exists. The style is marked dirty either
     * way.
     */
    override fun backgroundImage(value: UniNativeLinearGradient?): UniNativeBaseView {
        val style = ensureStyle()
        style.linearGradient = value
        if (value != null) {
            style.reset()
            style.ensureBorderDrawable().setLinearGradient(value)
        } else {
            style.borderDrawable?.setLinearGradient(null)
        }
        style.dirty = true
        scheduleLayout()
        return this
    }

    /**
     * The shadow drawables are rebuilt only when the value differs from the stored one; the
     * extension below is recomputed on every call.
     */
    override fun boxShadow(value: UniNativeBoxShadow?): UniNativeBaseView {
        val style = ensureStyle()
        if (style.boxShadow != value) {
            style.boxShadow = value
            // Without an outer shadow the stored shadow size is cleared, so the size comparison in
            // applyStyleLayout starts over when an outer shadow returns.
            if (value == null || value.isInset) {
                style.shadowWidth = null
                style.shadowHeight = null
            }
            // The outer drawable gets drawShadow() before it is dropped.
            if (value == null || value.isInset) {
                style.outerShadowDrawable?.drawShadow()
                style.outerShadowDrawable = null
            }
            // The inset drawable is kept only while the shadow is inset.
            if (value == null || !value.isInset) {
                style.insetShadowDrawable = null
            }
            style.dirty = true
        }
        // Old extension values are kept to detect a change; a change re-runs layout() with
        // cachedLayout so layoutSize grows or shrinks at once instead of waiting for the next
        // layout.
        val oldPadding = paddingLeft
        val oldPaddingTop = paddingTop
        val oldPaddingRight = paddingRight
        val oldPaddingBottom = paddingBottom
        if (value == null || value.isInset) {
            paddingLeft = 0
            paddingTop = 0
            paddingRight = 0
            paddingBottom = 0
        } else {
            // Extension values are rounded to whole pixels, so 2.4 becomes 2 and 2.6 becomes 3.
            paddingLeft = value.paddingLeft.roundToInt()
            paddingTop = value.paddingTop.roundToInt()
            paddingRight = value.paddingRight.roundToInt()
            paddingBottom = value.paddingBottom.roundToInt()
        }
        if (oldPadding != paddingLeft || oldPaddingTop != paddingTop ||
            oldPaddingRight != paddingRight || oldPaddingBottom != paddingBottom
        ) {
            cachedLayout?.let {
                layout(it)
            }
        }
        scheduleLayout()
        return this
    }

    /**
     * Every border setter calls reset() on the style before changing it and ends with
     * scheduleLayout, so any number of border changes lead to one refresh.
     */
    override fun borderWidth(top: Float): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderWidth(BorderSide.ALL, top)
        scheduleLayout()
        return this
    }

    /**
     * All four sides are stored individually; when the four widths are equal they are also stored
     * for BorderSide.ALL. The style and color setters below follow the same rule.
     */
    override fun borderWidth(value: FloatRect): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        val top = value.top
        val right = value.right
        val bottom = value.bottom
        val left = value.left
        result.setBorderWidth(BorderSide.TOP, top)
        result.setBorderWidth(BorderSide.RIGHT, right)
        result.setBorderWidth(BorderSide.BOTTOM, bottom)
        result.setBorderWidth(BorderSide.LEFT, left)
        if (top == right && right == bottom && bottom == left) {
            result.setBorderWidth(BorderSide.ALL, top)
        }
        scheduleLayout()
        return this
    }

    /**
     * Single-side setters change one side and leave the others as they were.
     */
    override fun borderWidthLeft(value: Float): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderWidth(BorderSide.LEFT, value)
        scheduleLayout()
        return this
    }

    override fun borderWidthRight(value: Float): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderWidth(BorderSide.RIGHT, value)
        scheduleLayout()
        return this
    }

    override fun borderWidthBottom(value: Float): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderWidth(BorderSide.BOTTOM, value)
        scheduleLayout()
        return this
    }

    override fun borderWidthTop(value: Float): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderWidth(BorderSide.TOP, value)
        scheduleLayout()
        return this
    }

    override fun borderStyle(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderStyle(BorderSide.ALL, value)
        scheduleLayout()
        return this
    }

    override fun borderStyle(value: UniNativeBorderStyles): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        val top = value.top
        val right = value.right
        val bottom = value.bottom
        val left = value.left
        result.setBorderStyle(BorderSide.TOP, top)
        result.setBorderStyle(BorderSide.RIGHT, right)
        result.setBorderStyle(BorderSide.BOTTOM, bottom)
        result.setBorderStyle(BorderSide.LEFT, left)
        if (top == right && right == bottom && bottom == left) {
            result.setBorderStyle(BorderSide.ALL, top)
        }
        scheduleLayout()
        return this
    }

    override fun borderStyleLeft(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderStyle(BorderSide.LEFT, value)
        scheduleLayout()
        return this
    }

    override fun borderStyleRight(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderStyle(BorderSide.RIGHT, value)
        scheduleLayout()
        return this
    }

    override fun borderStyleBottom(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderStyle(BorderSide.BOTTOM, value)
        scheduleLayout()
        return this
    }

    override fun borderStyleTop(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderStyle(BorderSide.TOP, value)
        scheduleLayout()
        return this
    }

    override fun borderColor(color: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderColor(BorderSide.ALL, color)
        scheduleLayout()
        return this
    }

    override fun borderColor(value: UniNativeBorderColors): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        val top = value.top
        val right = value.right
        val bottom = value.bottom
        val left = value.left
        result.setBorderColor(BorderSide.TOP, top)
        result.setBorderColor(BorderSide.RIGHT, right)
        result.setBorderColor(BorderSide.BOTTOM, bottom)
        result.setBorderColor(BorderSide.LEFT, left)
        if (top == right && right == bottom && bottom == left) {
            result.setBorderColor(BorderSide.ALL, top)
        }
        scheduleLayout()
        return this
    }

    override fun borderColorLeft(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderColor(BorderSide.LEFT, value)
        scheduleLayout()
        return this
    }

    override fun borderColorRight(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderColor(BorderSide.RIGHT, value)
        scheduleLayout()
        return this
    }

    override fun borderColorBottom(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderColor(BorderSide.BOTTOM, value)
        scheduleLayout()
        return this
    }

    override fun borderColorTop(value: Int): UniNativeBaseView {
        val result = ensureStyle()
        result.reset()
        result.setBorderColor(BorderSide.TOP, value)
        scheduleLayout()
        return this
    }

    /**
     * Builds a UniCSSUnitValue from value and unit and delegates, so rpx registration and dirty
     * marking stay in one place.
     */
    override fun borderRadius(top: Float, left: Int): UniNativeBaseView {
        borderRadius(UniCSSUnitValue(top, left))
        return this
    }

    /**
     * Unit 3 values are recorded under key 57, the number setStyleAny uses for border-radius. All
     * four corners share the same value object, and the style is marked dirty so the background is
     * rebuilt.
     */
    override fun borderRadius(value: UniCSSUnitValue): UniNativeBaseView {
        if (value.unit == 3) {
            putRpxValue(57, value)
        }
        val result = ensureStyle()
        result.reset()
        result.topLeftRadius = value
        result.topRightRadius = value
        result.bottomLeftRadius = value
        result.bottomRightRadius = value
        result.dirty = true
        scheduleLayout()
        return this
    }

    override fun borderRadiusTopLeft(left: Float, unit: Int): UniNativeBaseView {
        borderRadiusTopLeft(UniCSSUnitValue(left, unit))
        return this
    }

    /**
     * Each corner setter uses the key of its own setStyleAny case (59 top-left, 60 top-right, 54
     * bottom-left, 55 bottom-right) for rpx registration.
     */
    override fun borderRadiusTopLeft(value: UniCSSUnitValue): UniNativeBaseView {
        if (value.unit == 3) {
            putRpxValue(59, value)
        }
        val result = ensureStyle()
        result.reset()
        result.topLeftRadius = value
        result.dirty = true
        scheduleLayout()
        return this
    }

    override fun borderRadiusTopRight(right: Float, unit: Int): UniNativeBaseView {
        borderRadiusTopRight(UniCSSUnitValue(right, unit))
        return this
    }

    override fun borderRadiusTopRight(value: UniCSSUnitValue): UniNativeBaseView {
        if (value.unit == 3) {
            putRpxValue(60, value)
        }
        val result = ensureStyle()
        result.reset()
        result.topRightRadius = value
        result.dirty = true
        scheduleLayout()
        return this
    }

    override fun borderRadiusBottomLeft(left: Float, unit: Int): UniNativeBaseView {
        borderRadiusBottomLeft(UniCSSUnitValue(left, unit))
        return this
    }

    override fun borderRadiusBottomLeft(value: UniCSSUnitValue): UniNativeBaseView {
        if (value.unit == 3) {
            putRpxValue(54, value)
        }
        val result = ensureStyle()
        result.reset()
        result.bottomLeftRadius = value
        result.dirty = true
        scheduleLayout()
        return this
    }

    override fun borderRadiusBottomRight(right: Float, unit: Int): UniNativeBaseView {
        borderRadiusBottomRight(UniCSSUnitValue(right, unit))
        return this
    }

    override fun borderRadiusBottomRight(value: UniCSSUnitValue): UniNativeBaseView {
        if (value.unit == 3) {
            putRpxValue(55, value)
        }
        val result = ensureStyle()
        result.reset()
        result.bottomRightRadius = value
        result.dirty = true
        scheduleLayout()
        return this
    }

    /**
     * Sets the corners one by one through the single-corner setters, so each corner registers its
     * own rpx key; the repeated scheduleLayout calls collapse into one refresh.
     */
    override fun borderRadius(value: UniNativeBorderRadiuses): UniNativeBaseView {
        borderRadiusBottomLeft(value.bottomLeft)
        borderRadiusBottomRight(value.bottomRight)
        borderRadiusTopLeft(value.topLeft)
        borderRadiusTopRight(value.topRight)
        scheduleLayout()
        return this
    }

    override fun backgroundClip(value: Int): UniNativeBaseView {
        return this
    }

    /**
     * Parses the filter through CssBlurParser; null and none parse as if no value were given. On a
     * successful parse, the CSS text and radius are stored, rpx tracking is updated and a
     * BackdropBlurHost gets new bounds and radius; a failed parse changes nothing.
     */
    final override fun backdropFilter(value: UniCSSBackdropFilter?): UniNativeBaseView {
        val parsed = when (value) {
            // Subtypes other than none and blur give no parsed result and leave the current filter
            // in place.
            null, is UniCSSBackdropFilterNone -> CssBlurParser.parse(null)
            is UniCSSBackdropFilterBlur -> CssBlurParser.parse(value.radius)
            else -> null
        }
        parsed?.let {
            backdropFilterValue = it.cssText
            val radius = it.radius
            backdropBlurRadius = radius
            // An rpx radius is tracked under key 112, the backdrop-filter style key.
            if (radius != null && radius.unit == 3) { // rpx → 监听 rpx 变化
                putRpxValue(112, radius)
            } else {
                // Dropping the rpx radius removes key 112; the node leaves pendingSet only when no
                // other rpx value remains.
                rpxValues?.let { map ->
                    map.remove(112)
                    if (map.isEmpty()) {
                        rpxValues = null
                        if (rpxRegistered) {
                            ThreadManager.checkUIThread(
                                "unregisterRpxUpdateView must be called on UI thread"
                            )
                            runtimeContext.pendingSet.value.remove(this@NativeNodeBase)
                            rpxRegistered = false
                        }
                    }
                }
            }
            (getHostView() as? BackdropBlurHost)?.let { host ->
                host.setCaptureBounds(paddingLeft, paddingTop, paddingRight, paddingBottom)
                // Bounds and radius are pushed directly instead of waiting for refreshLayout.
                host.setBackdropBlurRadius(
                    backdropBlurRadius?.let { r -> ValueHelper.value2px(r).toFloat() } ?: 0f)
            }
        }
        return this
    }

    /**
     * Null is stored as an empty list, then the merged list with any internal transforms is
     * applied or parked; hasTransform is updated afterwards.
     */
    final override fun transform(array: UTSArray<UniCSSTransformFunction>?): UniNativeBaseView {
        transforms = array ?: utsArrayOf()
        val result = applyTransformArray(mergedTransforms())
        updateHasTransform()
        return result
    }

    /**
     * Same as transform() for the internal list; user transforms are preserved in the merge.
     */
    final override fun transformInternal(array: UTSArray<UniCSSTransformFunction>?): UniNativeBaseView {
        internalTransforms = array ?: utsArrayOf()
        val result = applyTransformArray(mergedTransforms())
        updateHasTransform()
        return result
    }

    /**
     * The origin is stored first so applyTransform can re-resolve it later; at 0x0 it is parked
     * and flushed with the transforms, otherwise x resolves against width and y against height at
     * once.
     */
    final override fun transformOrigin(value: UniCSSTransformOrigin): UniNativeBaseView {
        transformOrigin = value
        val target = getHostView()
        val transformable = target as? Transformable ?: return this
        val borderBoxLayout = applyStyleLayoutSize(getHostView())
        val width = borderBoxLayout?.width ?: 0
        val height = borderBoxLayout?.height ?: 0
        if (width == 0 && height == 0) {
            pendingTransformOrigin = value
            scheduleTransform()
        } else {
            transformable.setTransformOrigin(
                floatArrayOf(
                    UniCSSTransformHelper.resolveUnitValue(value.x, width, 0f),
                    UniCSSTransformHelper.resolveUnitValue(value.y, height, 0f)
                )
            )
            pendingTransformOrigin = null
            lastTransformWidth = width
            lastTransformHeight = height
        }
        updateHasTransform()
        return this
    }

    /**
     * The transition controller is created with this node on first use; a single value is wrapped
     * in a one-element array and null is passed on as null.
     */
    final override fun transition(value: UniCSSTransition?): UniNativeBaseView {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        val newValue = value?.let { utsArrayOf(it) }
        transition?.updateTransition(newValue)
        return this
    }

    final override fun transition(value: UTSArray<UniCSSTransition>?): UniNativeBaseView {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        transition?.updateTransition(value)
        return this
    }

    /**
     * The same lazy creation, for the property list.
     */
    final override fun transitionProperties(value: Int?) {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        val newValue = value?.let { utsArrayOf(it) }
        transition?.updateTransitionProperty(newValue)
    }

    final override fun transitionProperties(value: UTSArray<Int>?) {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        transition?.updateTransitionProperty(value)
    }

    /**
     * The cast selects the nullable-Int overload; without it the call would resolve to this method
     * again.
     */
    final override fun transitionProperty(value: Int): UniNativeBaseView {
        transitionProperties(value as Int?)
        return this
    }

    final override fun transitionProperty(value: UTSArray<Int>?): UniNativeBaseView {
        transitionProperties(value)
        return this
    }

    /**
     * Scalar variants of duration, delay and timing function wrap the value in a one-element array
     * and use the array setter.
     */
    final override fun transitionDuration(value: UTSArray<Number>) {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        transition?.updateTransitionDuration(value)
    }

    final override fun transitionDuration(value: Number) {
        transitionDuration(utsArrayOf(value))
    }

    final override fun transitionDelay(value: UTSArray<Number>) {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        transition?.updateTransitionDelay(value)
    }

    final override fun transitionDelay(value: Number) {
        transitionDelay(utsArrayOf(value))
    }

    final override fun transitionTimingFunction(value: UTSArray<UniCSSTransitionTimingFunction>) {
        if (transition == null) {
            transition = UniTransition.create(this)
        }
        transition?.updateTransitionTimingFunction(value)
    }

    final override fun transitionTimingFunction(value: UniCSSTransitionTimingFunction) {
        transitionTimingFunction(utsArrayOf(value))
    }

    /**
     * Without a controller, transition and property lists read as null, while duration and delay
     * read as [0] and the timing function as a one-element array built from
     * UniCSSTransitionTimingFunction(0).
     */
    final override fun getTransition(): UTSArray<UniCSSTransition>? {
        return transition?.getTransition()
    }

    final override fun getTransitionProperties(): UTSArray<Int>? {
        return transition?.getTransitionProperty()
    }

    final override fun getTransitionProperty(): UTSArray<Int>? {
        return transition?.getTransitionProperty()
    }

    final override fun getTransitionDuration(): UTSArray<Number>? {
        return transition?.getTransitionDuration() ?: utsArrayOf<Number>(0)
    }

    final override fun getTransitionDelay(): UTSArray<Number>? {
        return transition?.getTransitionDelay() ?: utsArrayOf<Number>(0)
    }

    final override fun getTransitionTimingFunction(): UTSArray<UniCSSTransitionTimingFunction>? {
        return transition?.getTransitionTimingFunction() ?: utsArrayOf(UniCSSTransitionTimingFunction(0))
    }

    /**
     * Only records the flag; the flattened layout path is chosen on the next layout() call.
     */
    final override fun setFlatten(flatten: Boolean) {
        this.flatten = flatten
    }

    final override fun isFlatten(): Boolean {
        return flatten
    }

    final override fun getNodeId(): Int {
        return nodeId
    }

    final override fun visibility(value: Int): UniNativeBaseView {
        visibilityType = value
        applyVisibility()
        return this
    }

    final override fun display(value: Int): UniNativeBaseView {
        displayType = value
        applyVisibility()
        return this
    }

    /**
     * Display wins: when it maps to GONE the host is hidden whatever visibility says. Both values
     * stay stored, so a later display change brings back the stored visibility.
     */
    fun applyVisibility() {
        val hostView = getHostView() ?: return
        if (UniCSSDisplayType.toVisibility(displayType) == View.GONE) {
            hostView.visibility = View.GONE
            return
        }
        hostView.visibility = UniCSSVisibilityType.toVisibility(visibilityType)
    }

    /**
     * Only an OverflowClipHost accepts overflow; getStyleAny reads the value back from the host.
     */
    final override fun overflow(value: Int): UniNativeBaseView {
        (getHostView() as? OverflowClipHost)?.let { it.overflow = value }
        return this
    }

    /**
     * Sets alpha straight on the host view, with no transition or refresh.
     */
    final override fun opacity(value: Float) {
        getHostView()?.alpha = value
    }

    /**
     * Stores the padding rectangle and schedules a refresh; the view padding itself is written
     * later by refreshLayout.
     */
    final override fun padding(value: FloatRect): UniNativeBaseView {
        padding = value
        scheduleLayout()
        return this
    }

    final override fun padding(left: Float, top: Float, right: Float, bottom: Float): UniNativeBaseView {
        padding = FloatRect(left, top, right, bottom)
        scheduleLayout()
        return this
    }

    /**
     * Only stored; it affects the next layout() call.
     */
    final override fun slot(value: Int): UniNativeBaseView {
        slotType = value
        return this
    }

    /**
     * Dispatches generic style updates by numeric key to the typed setters; unknown keys are
     * ignored. Most setters schedule a refresh, so several keys set in a row produce a single
     * pass.
     */
    override fun setStyleAny(key: Int, value: Any?) {
        when (key) {
            // border
            23 -> {
                // Shorthand: the width is converted with ValueHelper.value2px (0f fallback), then
                // style and color are applied.
                val border = UniNativeBorder.from(value)
                val width = border.width
                borderWidth(ValueHelper.value2px(width, 0f))
                borderStyle(border.style)
                borderColor(border.color)
            }
            // border-width
            24 -> {
                // A Float goes straight to borderWidth without conversion; values that are neither
                // a FloatRect nor a Float are converted through value2px with 0f as fallback.
                when (value) {
                    is FloatRect -> borderWidth(value)
                    is Float -> borderWidth(value)
                    else -> borderWidth(ValueHelper.value2px(value, 0f))
                }
            }
            // border-style
            25 -> {
                when (value) {
                    is UniNativeBorderStyles -> borderStyle(value)
                    is Int -> borderStyle(value)
                    else -> borderStyle(UniNativeBorderStyle.from(value))
                }
            }
            // border-top
            26 -> {
                val border = UniNativeBorder.from(value)
                val width = border.width
                borderWidthTop(ValueHelper.value2px(width, 0f))
                borderStyleTop(border.style)
                borderColorTop(border.color)
            }
            27 -> {
                // Keys 27 and 28 set only the top width and style; the top color arrives under key
                // 56. Right, bottom and left follow the same pattern below.
                borderWidthTop(ValueHelper.value2px(value, 0f))
            }
            28 -> {
                borderStyleTop(UniNativeBorderStyle.from(value))
            }
            // border-right
            29 -> {
                val border = UniNativeBorder.from(value)
                val width = border.width
                borderWidthRight(ValueHelper.value2px(width, 0f))
                borderStyleRight(border.style)
                borderColorRight(border.color)
            }
            30 -> {
                borderWidthRight(ValueHelper.value2px(value, 0f))
            }
            31 -> {
                borderStyleRight(UniNativeBorderStyle.from(value))
            }
            // border-bottom
            32 -> {
                val border = UniNativeBorder.from(value)
                val width = border.width
                borderWidthBottom(ValueHelper.value2px(width, 0f))
                borderStyleBottom(border.style)
                borderColorBottom(border.color)
            }
            33 -> {
                borderWidthBottom(ValueHelper.value2px(value, 0f))
            }
            34 -> {
                borderStyleBottom(UniNativeBorderStyle.from(value))
            }
            // border-left
            35 -> {
                val border = UniNativeBorder.from(value)
                val width = border.width
                borderWidthLeft(ValueHelper.value2px(width, 0f))
                borderStyleLeft(border.style)
                borderColorLeft(border.color)
            }
            36 -> {
                borderWidthLeft(ValueHelper.value2px(value, 0f))
            }
            37 -> {
                borderStyleLeft(UniNativeBorderStyle.from(value))
            }
            // z-index
            49 -> {
                // z-index is read as an Int with ValueHelper.getInt and goes through zIndex(),
                // which also retries ordering for real native views.
                zIndex(ValueHelper.getInt(value))
            }
            // display
            50 -> {
                // Display and visibility are parsed into the same fields display() and
                // visibility() use, then applied together.
                displayType = UniCSSDisplayType.from(value)
                applyVisibility()
            }
            // position
            51 -> {
                position(UniCSSPositionType.from(value))
            }
            // visibility
            52 -> {
                visibilityType = UniCSSVisibilityType.from(value)
                applyVisibility()
            }
            // overflow
            53 -> {
                overflow(UniNativeOverflowType.from(value))
            }
            // Radius values are parsed as unit values with 0f fallback; rpx registration happens
            // inside the corner setters.
            54 -> {
                borderRadiusBottomLeft(ValueHelper.parseUniCSSUnitValue(value, 0f))
            }
            55 -> {
                borderRadiusBottomRight(ValueHelper.parseUniCSSUnitValue(value, 0f))
            }
            56 -> {
                borderColorTop(ValueHelper.valueToColor(value, 0))
            }
            // border-radius
            57 -> {
                // Accepts per-corner radii, a ready unit value, or anything parseUniCSSUnitValue
                // can read.
                when (value) {
                    is UniNativeBorderRadiuses -> borderRadius(value)
                    is UniCSSUnitValue -> borderRadius(value)
                    else -> borderRadius(ValueHelper.parseUniCSSUnitValue(value, 0f))
                }
            }
            // border-color
            58 -> {
                // Accepts per-side colors or a single color; unreadable colors fall back to 0.
                when (value) {
                    is UniNativeBorderColors -> borderColor(value)
                    else -> borderColor(ValueHelper.valueToColor(value, 0))
                }
            }
            59 -> {
                borderRadiusTopLeft(ValueHelper.parseUniCSSUnitValue(value, 0f))
            }
            60 -> {
                borderRadiusTopRight(ValueHelper.parseUniCSSUnitValue(value, 0f))
            }
            61 -> {
                borderColorLeft(ValueHelper.valueToColor(value, 0))
            }
            62 -> {
                borderColorBottom(ValueHelper.valueToColor(value, 0))
            }
            63 -> {
                borderColorRight(ValueHelper.valueToColor(value, 0))
            }
            // background
            64 -> {
                // A string goes to the layout listener's BackgroundStyles when one is set;
                // otherwise a linear gradient is tried, which sets color 0 and the image. Anything
                // unhandled is read as a color (fallback 0), and null also clears the image.
                var handled = false
                if (value is String) {
                    val host = nativeLayoutListener
                    if (host != null) {
                        BackgroundStyles.applyBackground(host, value)
                        handled = true
                    } else {
                        val gradient = BackgroundStyles.parseLinearGradient(value)
                        if (gradient != null) {
                            backgroundColor(0)
                            backgroundImage(gradient)
                            handled = true
                        }
                    }
                }
                if (!handled) {
                    backgroundColor(ValueHelper.valueToColor(value, 0))
                    if (value == null) backgroundImage(null)
                }
            }
            // background-color
            65 -> {
                backgroundColor(ValueHelper.valueToColor(value, 0))
            }
            // background-image
            66 -> {
                // Types other than null, a gradient or a string are ignored and leave the image
                // unchanged.
                when (value) {
                    null -> backgroundImage(null)
                    is UniNativeLinearGradient -> backgroundImage(value)
                    is String -> backgroundImage(BackgroundStyles.parseLinearGradient(value))
                }
            }
            // transform
            85 -> {
                // An array is used only when every element is a transform function; a mixed array
                // changes nothing. Any other type, including null, clears the user transforms.
                when (value) {
                    is UTSArray<*> -> {
                        // all() is true for an empty array, so an empty array clears the user
                        // transforms here.
                        if (value.all { it is UniCSSTransformFunction }) {
                            @Suppress("UNCHECKED_CAST")
                            transform(value as UTSArray<UniCSSTransformFunction>)
                        }
                    }

                    is UniCSSTransformFunction -> {
                        transform(utsArrayOf(value))
                    }

                    is String -> {
                        transform(UniCSSTransformHelper.parseTransformString(value))
                    }
                    else -> transform(utsArrayOf())
                }
            }
            // transform-origin
            86 -> {
                // An unparsable string leaves the origin unchanged; other types set an origin
                // built from three nulls.
                when (value) {
                    is UniCSSTransformOrigin -> transformOrigin(value)
                    is String -> {
                        UniCSSTransformHelper.parseTransformOrigin(value)?.let {
                            transformOrigin(it)
                        }
                    }

                    else -> transformOrigin(UniCSSTransformOrigin(null, null, null))
                }
            }
            // 内部 transform
            87 -> {
                when (value) {
                    is UTSArray<*> -> {
                        // Unlike key 85, an empty array is ignored here and leaves the internal
                        // transforms unchanged.
                        if (value.isNotEmpty() && value.all { it is UniCSSTransformFunction }) {
                            @Suppress("UNCHECKED_CAST")
                            transformInternal(value as UTSArray<UniCSSTransformFunction>)
                        }
                    }
                    is UniCSSTransformFunction -> {
                        transformInternal(utsArrayOf(value))
                    }
                    is String -> {
                        transformInternal(UniCSSTransformHelper.parseTransformString(value))
                    }
                    else -> transformInternal(utsArrayOf())
                }
            }
            // transition
            88 -> {
                // Same acceptance rule for transitions: a non-empty array of UniCSSTransition
                // values, a single value, or a string parsed by UniTransition; other values set an
                // empty list.
                when (value) {
                    is UTSArray<*> -> {
                        if (value.isNotEmpty() && value.all { it is UniCSSTransition }) {
                            @Suppress("UNCHECKED_CAST")
                            transition(value as UTSArray<UniCSSTransition>)
                        }
                    }

                    is UniCSSTransition -> {
                        transition(value)
                    }
                    is String -> {
                        transition(
                            UniTransition.parseTransition(
                                ValueHelper.value2String(value)
                            )
                        )
                    }
                    else -> transition(utsArrayOf())
                }
            }
            // transition-property
            89 -> {
                // A non-empty Int array, a single Int or a parsed string; anything else passes a
                // null property.
                when (value) {
                    is UTSArray<*> -> {
                        if (value.isNotEmpty() && value.all { it is Int }) {
                            @Suppress("UNCHECKED_CAST")
                            transitionProperties(value as UTSArray<Int>)
                        }
                    }
                    is Int -> {
                        transitionProperties(value as Int?)
                    }
                    is String -> {
                        transitionProperties(
                            UniTransition.parseTransitionProperties(
                                ValueHelper.value2String(value)
                            )
                        )
                    }
                    else -> transitionProperties(null as Int?)
                }
            }
            // transition-duration
            90 -> {
                // Numbers or a parsed string; other values reset the duration to [0].
                when (value) {
                    is UTSArray<*> -> {
                        if (value.isNotEmpty() && value.all { it is Number }) {
                            @Suppress("UNCHECKED_CAST")
                            transitionDuration(value as UTSArray<Number>)
                        }
                    }
                    is Number -> {
                        transitionDuration(utsArrayOf(value))
                    }
                    is String -> {
                        transitionDuration(
                            UniTransition.parseTransitionDurations(
                                ValueHelper.value2String(value)
                            )
                        )
                    }
                    else -> transitionDuration(utsArrayOf<Number>(0))
                }
            }
            // transition-delay
            91 -> {
                // Delays use the same string parser as durations, and other values reset the delay
                // to [0].
                when (value) {
                    is UTSArray<*> -> {
                        if (value.isNotEmpty() && value.all { it is Number }) {
                            @Suppress("UNCHECKED_CAST")
                            transitionDelay(value as UTSArray<Number>)
                        }
                    }
                    is Number -> {
                        transitionDelay(utsArrayOf(value))
                    }
                    is String -> {
                        transitionDelay(
                            UniTransition.parseTransitionDurations(
                                ValueHelper.value2String(value)
                            )
                        )
                    }
                    else -> transitionDelay(utsArrayOf<Number>(0))
                }
            }
            // transition-timing-function
            92 -> {
                // Other values set an empty timing-function list.
                when (value) {
                    is UTSArray<*> -> {
                        if (value.isNotEmpty() && value.all { it is UniCSSTransitionTimingFunction }) {
                            @Suppress("UNCHECKED_CAST")
                            transitionTimingFunction(value as UTSArray<UniCSSTransitionTimingFunction>)
                        }
                    }
                    is UniCSSTransitionTimingFunction -> {
                        transitionTimingFunction(utsArrayOf(value))
                    }
                    is String -> {
                        transitionTimingFunction(
                            UniTransition.parseTransitionTimingFunction(
                                ValueHelper.value2String(value)
                            )
                        )
                    }
                    else -> transitionTimingFunction(utsArrayOf<UniCSSTransitionTimingFunction>())
                }
            }
            // opacity
            93 -> {
                // Opacity falls back to 1f and is written straight to the host's alpha.
                val f = ValueHelper.getFloat(value, 1f)
                getHostView()?.alpha = f
            }
            // box-shadow
            94 -> {
                // The shadow is parsed by UniNativeBoxShadow.from and passed to boxShadow(), which
                // also updates the extension.
                boxShadow(UniNativeBoxShadow.from(value))
            }
            // pointer-events
            95 -> {
                pointerEventType = UniNativePointerEventType.from(value)
            }
            // backdrop-filter
            112 -> {
                // Parsed by CssBlurParser and passed on to backdropFilter().
                applyBackdropFilterFromStyle(value)
            }
            else -> {
            }
        }
    }

    /**
     * A parse with a radius becomes a blur filter; a parse without one becomes null, which
     * backdropFilter parses again as none. A failed parse changes nothing.
     */
    private fun applyBackdropFilterFromStyle(value: Any?) {
        val parsed = CssBlurParser.parse(value)
        if (parsed != null) {
            backdropFilter(parsed.radius?.let { UniCSSBackdropFilterBlur(it) })
        }
    }

    /**
     * Reads back the values stored by setStyleAny and the typed setters; unknown keys return null.
     */
    override fun getStyleAny(key: Int): Any? {
        return when (key) {
            // border 相关
            in 23..37 -> {
                // Border, radius, background-image and box-shadow values are reported by the style
                // object itself.
                ensureStyle().getPropertyValue(key)
            }
            // z-index
            49 -> {
                getHostView()?.zIndex ?: 0
            }
            // display
            50 -> {
                UniCSSDisplayType.toName(displayType)
            }
            // visibility
            52 -> {
                UniCSSVisibilityType.toName(visibilityType)
            }
            // overflow
            53 -> {
                val hostView = getHostView()
                UniNativeOverflowType.toName((hostView as? OverflowClipHost)?.overflow)
            }
            // 圆角与边框颜色
            in 54..63 -> {
                ensureStyle().getPropertyValue(key)
            }
            // background
            64 -> {
                // The background shorthand reports only the solid color as a string, not any
                // gradient.
                ValueHelper.colorToString(ensureStyle().solidColor ?: 0)
            }
            // background-color
            65 -> {
                ensureStyle().solidColor ?: 0
            }
            // background-image
            66 -> {
                ensureStyle().getPropertyValue(key)
            }
            // transform
            85 -> {
                // Only user transforms are reported; internal transforms stay hidden.
                transforms
            }
            // transform-origin
            86 -> {
                transformOrigin
            }
            // opacity
            93 -> {
                getHostView()?.alpha
            }
            // box-shadow
            94 -> {
                ensureStyle().getPropertyValue(key)
            }
            // pointer-events
            95 -> {
                UniNativePointerEventType.toName(pointerEventType)
            }
            // backdrop-filter
            112 -> {
                backdropFilterValue
            }

            else -> null
        }
    }

    /**
     * 获取指定属性的 String 值（提供首选默认转换）
     */
    override fun getStyleString(key: Int): String? {
        // Turns getStyleAny results into CSS strings; a null value gives null.
        val value = getStyleAny(key)
        if (value == null) return null
        when (key) {
            // background-color
            65 -> {
                if (value is Int) {
                    return ValueHelper.colorToString(value)
                }
                return null
            }
            // transform
            85 -> {
                return UniCSSTransformHelper.formatTransformList(value)
            }
            // transform-origin
            86 -> {
                return UniCSSTransformHelper.formatTransformOrigin(value as? UniCSSTransformOrigin)
            }
            // z-index, opacity
            49,
            93 -> {
                // z-index and opacity are formatted as CSS numbers, and non-numbers give null.
                return if (value is Number) {
                    ValueHelper.formatCssNumber(value)
                } else {
                    null
                }
            }

            else -> return when (value) {
                is String -> value
                is Number -> ValueHelper.formatCssNumber(value)
                is Boolean -> value.toString()
                else -> null
            }
        }
    }

    /**
     * Value 2 (fixed, per the comment below) moves the host under the body view, marking it fixed
     * first if it was not attached; any other value takes an attached host back out with
     * updateParent(target, true).
     */
    final override fun position(value: Int): UniNativeBaseView {
        positionType = value
        // 2: fixed
        if (value == 2) {
            val target = getHostView()
            if (target != null) {
                if (!target.isAttached()) {
                    target.setFixed(true)
                }
                (runtimeContext).bodyNativeView.attachChild(target)
            }
        } else {
            val target = getHostView()
            if (target != null && target.isAttached()) {
                target.setFixed(false)
                (runtimeContext).bodyNativeView.updateParent(target, true)
            }
        }
        return this
    }

    final override fun focus() {
        val target = getAndroidView()
        target?.requestFocus()
    }

    final override fun pointerEvents(value: Int): UniNativeBaseView {
        pointerEventType = value
        return this
    }

    final override fun getDisplay(): Int {
        return displayType
    }

    final override fun getPosition(): Int {
        return positionType
    }

    final override fun getSlot(): Int {
        return slotType
    }

    final override fun getPointerEvents(): Int {
        return pointerEventType
    }

    final override fun getAndroidActivity(): Activity? {
        return runtimeContext.activity
    }

    final override fun setAnyAttribute(key: String, value: Any?): Boolean {
        return handleAttribute(key, value)
    }

    /**
     * Only "flatten" is readable; every other key returns null.
     */
    override fun getAnyAttribute(key: String): Any? {
        if (key == "flatten") {
            return flatten
        }
        return null
    }

    override fun queryAttributeAll(call: (String, Any?) -> Unit) {

    }

    /**
     * The host's layoutSize, not cachedLayout, so the shadow extension is included.
     */
    final override fun getNativeLayout(): UniNativeLayout? {
        return getHostView()?.layoutSize
    }

    /**
     * Map created on first call and kept for the node's lifetime.
     */
    final override fun ext(): Map<Any?, Any?> {
        if (extMap == null) {
            extMap = Map<Any?, Any?>()
        }
        return extMap!!
    }

    /**
     * Delegates to applyStyleLayoutSize, so a RichTextView reports its own size here too.
     */
    final override fun getBorderBoxLayout(): UniNativeLayout? {
        return applyStyleLayoutSize(getHostView())

    }

    /**
     * Must run on the UI thread because the companion buffers and matrix are shared by every node.
     * Returns the visual bounds relative to the body view in dip, taking scale and rotation into
     * account; an empty rectangle comes back when no host, Android view or parent is available.
     */
    final override fun getBoundingClientRect(): DOMRect {
        ThreadManager.checkUIThread("getBoundingClientRect")
        if (displayType == 1) {
            return DOMRect()
        }
        val target = getHostView() ?: return DOMRect()
        // Real native views use their own window position and the view's scale and rotation; drawn
        // views take their parent's position and a matrix built by ViewMatrices.
        if (target.isRealNativeView) {
            val androidView = getAndroidView() ?: return DOMRect()
            // The shared matrix is reset each call, so earlier results never leak in.
            val metrics = tmpMatrix
            // 获取 body 的实际视觉位置，作为计算相对坐标的基准
            val bodyView = runtimeContext.pageView.bodyView
            // A. 在 Window 下，获取绝对屏幕坐标
            androidView.getLocationInWindow(locationBuffer)
            bodyView.getLocationInWindow(bodyLocationBuffer)

            // B. 本地坐标系下的盒子边界
            val pl = paddingLeft.toFloat()
            val pt = paddingTop.toFloat()
            val borderBoxLayout = applyStyleLayoutSize(target)
            val w = borderBoxLayout?.width?.toFloat() ?: androidView.width.toFloat()
            val h = borderBoxLayout?.height?.toFloat() ?: androidView.height.toFloat()

            // C. 提取变换矩阵
            metrics.reset()
            // Only scale and rotation around the pivot are rebuilt; translation is already part of
            // the window location read above.
            val px = androidView.pivotX
            val py = androidView.pivotY
            val sx = androidView.scaleX
            val sy = androidView.scaleY
            val rot = androidView.rotation

            // D. 构建变换矩阵
            if (sx != 1f || sy != 1f) {
                metrics.postScale(sx, sy, px, py)
            }
            if (rot != 0f) {
                metrics.postRotate(rot, px, py)
            }

            // E. 填充缓冲区：左上、右上、右下、左下
            pointBuffer[0] = pl;
            pointBuffer[1] = pt
            pointBuffer[2] = pl + w;
            pointBuffer[3] = pt
            pointBuffer[4] = pl + w;
            pointBuffer[5] = pt + h
            pointBuffer[6] = pl;
            pointBuffer[7] = pt + h

            // F. 寻找变换中心
            originBuffer[0] = 0f;
            originBuffer[1] = 0f
            // Mapping (0,0) shows how far the transform moves the local origin. Example: scale 2
            // around pivot (50,25) maps it to (-50,-25), so a 100x50 box after subtraction spans
            // (0,0) to (200,100).
            metrics.mapPoints(originBuffer)

            // G. 同步应用变换
            metrics.mapPoints(pointBuffer)

            // H. 最终坐标复合：
            // 位置 = 变换后的绘制坐标 + 视图在屏幕上的位置偏移 - 变换丢失的原点偏移 - Body 的位置偏移
            val dx = originBuffer[0]
            val dy = originBuffer[1]
            // View offset from the body, so the result is relative to the body, not the window.
            val dL = locationBuffer[0] - bodyLocationBuffer[0]
            val dT = locationBuffer[1] - bodyLocationBuffer[1]

            // The result is the axis-aligned box around the four mapped corners; a 90-degree
            // rotation of a 100x50 box gives a 50x100 box.
            var minX = Float.MAX_VALUE;
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE;
            var maxY = -Float.MAX_VALUE

            for (i in 0 until 4) {
                val rX = pointBuffer[i * 2] - dx + dL
                val rY = pointBuffer[i * 2 + 1] - dy + dT
                if (rX < minX) minX = rX
                if (rX > maxX) maxX = rX
                if (rY < minY) minY = rY
                if (rY > maxY) maxY = rY
            }

            return DOMRect(
                ValueHelper.value2dip(minX),
                ValueHelper.value2dip(minY),
                ValueHelper.value2dip(maxX - minX),
                ValueHelper.value2dip(maxY - minY)
            )
        } else {
            // Drawn views have no window position of their own; the real parent's position plus
            // the mapped corners gives the body-relative box.
            val parentView = target.realParentView ?: return DOMRect()
            // 1. 获取父容器在 Window 坐标系中的位置
            val pL = locationBuffer
            val bL = bodyLocationBuffer
            val bodyView = runtimeContext.pageView.bodyView
            parentView.getLocationInWindow(pL)
            bodyView.getLocationInWindow(bL)

            // The border box is required here; ViewMatrices.buildViewMatrix maps local points into
            // the parent's coordinates.
            val borderBoxLayout = applyStyleLayoutSize(target) ?: return DOMRect()
            // 2. 计算全量变换矩阵 (返回的是相对坐标，原点在父容器左上角)
            val stickyMatrix = ViewMatrices.buildViewMatrix(target)
            // 3. 定义当前 View 的本地边界 (以 父容器 为原点 0,0)
            // 这里的 padding 偏移是为了确定视觉绘制的起点
            val pl = paddingLeft.toFloat()
            val pt = paddingTop.toFloat()
            val w = borderBoxLayout.width.toFloat()
            val h = borderBoxLayout.height.toFloat()

            // 左、右、右、左
            pointBuffer[0] = pl;
            pointBuffer[1] = pt        // 左上
            pointBuffer[2] = pl + w;
            pointBuffer[3] = pt        // 右上
            pointBuffer[4] = pl + w;
            pointBuffer[5] = pt + h    // 右下
            pointBuffer[6] = pl;
            pointBuffer[7] = pt + h    // 左下

            // 4. 将四个顶点映射到最终坐标系
            stickyMatrix.mapPoints(pointBuffer)

            // 5. 父容器相对 body 的偏移
            val dL = pL[0] - bL[0]
            val dT = pL[1] - bL[1]

            // 6. 获取边界 Rect
            var minX = Float.MAX_VALUE;
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE;
            var maxY = -Float.MAX_VALUE
            // The parent's offset from the body is added to each mapped corner before the min/max
            // search.
            for (i in 0 until 4) {
                // 映射后的顶点加上父容器相对 body 的偏移
                val nx = dL + pointBuffer[i * 2]
                val ny = dT + pointBuffer[i * 2 + 1]

                if (nx < minX) minX = nx
                if (nx > maxX) maxX = nx
                if (ny < minY) minY = ny
                if (ny > maxY) maxY = ny
            }

            val domRect = DOMRect(
                ValueHelper.value2dip(minX),
                ValueHelper.value2dip(minY),
                ValueHelper.value2dip(maxX - minX),
                ValueHelper.value2dip(maxY - minY)
            )
            return domRect
        }
    }

    override fun addChild(child: UniNativeBaseView) {

    }

    override fun insertBefore(newChild: UniNativeBaseView, existingChild: UniNativeBaseView?) {

    }

    override fun removeChild(child: UniNativeBaseView) {

    }

    /**
     * Stores the index, clears cached render state on the node's parent and on the Android parent
     * when it is a ViewContainer so drawing order is rebuilt, and for real native views queues a
     * render task that reorders the Android child.
     */
    final override fun zIndex(zIndex: Int) {
        getHostView()?.let { view ->
            view.zIndex = zIndex
            (view.parentView as? ContainerNode)?.let { it.clearRenderState() }
            view.parentView?.clearRenderState()
            (view.androidView?.parent as? ViewContainer)?.clearRenderState()
            // Only real native views need the Android child order changed; drawn views rely on the
            // cleared render state.
            if (view.isRealNativeView) {
                runtimeContext.postRenderTask {
                    attachZIndexListener(this@NativeNodeBase, view)
                }
            }
        }
    }

    /**
     * Records the value under its style key and joins pendingSet on first use; later calls only
     * replace the stored value.
     */
    fun putRpxValue(key: Int, value: UniCSSUnitValue) {
        if (rpxValues == null) {
            rpxValues = SparseArrayCompat()
        }
        rpxValues?.put(key, value)
        if (!rpxRegistered) {
            ThreadManager.checkUIThread("registerRpxUpdateView must be called on UI thread")
            runtimeContext.pendingSet.value.add(this)
            rpxRegistered = true
        }
    }

    /**
     * Fields are cleared before the listener is removed, so a second call does nothing beyond
     * resetting them.
     */
    fun detachAttachListener() {
        val target = attachedView
        val listener = attachListener
        attachListening = false
        attachedView = null
        attachListener = null
        if (target != null && listener != null) {
            target.removeOnAttachStateChangeListener(listener)
        }
    }

    /**
     * The flag is cleared only after refreshLayout, so scheduleLayout calls made during the
     * refresh return early and queue no further pass.
     */
    private fun runScheduledRefresh() {
        refreshLayout()
        updateScheduled = false
    }

    /**
     * Scratch buffers shared by all nodes; only getBoundingClientRect, which checks for the UI
     * thread, writes them.
     */
    companion object {
        private val locationBuffer = IntArray(2)
        private val bodyLocationBuffer = IntArray(2)
        // 对应 4 个顶点的 x, y 坐标
        private val pointBuffer = FloatArray(8)
        private val originBuffer = FloatArray(2)
        private val tmpMatrix = Matrix()

        /**
         * Tries the reorder at once and removes any old listener on success. Otherwise, unless a
         * listener is already registered, it adds a ZIndexAttachListener to the Android view and
         * sets attachListening, so each refreshLayout retries the reorder.
         */
        fun attachZIndexListener(nativeNode: NativeNodeBase, node: NativeViewHost) {
            val zIndex = node.zIndex
            if (reorderChildByZIndex(node, zIndex)) {
                nativeNode.detachAttachListener()
                return
            }
            if (nativeNode.attachListening) {
                return
            }
            val activeView = node.androidView ?: return
            val listener = ZIndexAttachListener(nativeNode, node)
            nativeNode.attachListening = true
            nativeNode.attachedView = activeView
            nativeNode.attachListener = listener
            activeView.addOnAttachStateChangeListener(listener)
        }

        /**
         * The reorder works only when the view's direct Android parent is a GroupView: the
         * realParentView fallback is cleared whenever it differs from that parent, so it is never
         * used on its own. On success the parent, as an OverflowViewGroup, gets the child's
         * z-index and true is returned.
         */
        fun reorderChildByZIndex(node: NativeViewHost, zIndex: Int): Boolean {
            val androidView = node.androidView ?: return false
            var parentView: ViewGroup? = node.realParentView
            val viewGroup = androidView.parent as? ViewGroup

            if (viewGroup is GroupView) {
                parentView = viewGroup
            } else if (parentView !is GroupView || viewGroup !== parentView) {
                parentView = null
            }
            if (parentView == null) {
                return false
            }
            (parentView as OverflowViewGroup).setChildZIndex(androidView, zIndex)
            return true
        }
    }
}
