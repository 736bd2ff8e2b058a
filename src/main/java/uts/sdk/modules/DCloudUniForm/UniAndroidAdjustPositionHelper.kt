/*
 * Keeps a native-view element visible above the on-screen keyboard by scrolling its scrollable
 * ancestors and, when needed, shifting the page body upward, then undoes both later.
 * adjustForKeyboardHeight measures the element or a taller ancestor and snapshots every scrollable
 * ancestor. It asks createAndroidAdjustPositionPlan for scroll targets and a root translation,
 * trims them by the configured reduction, and applies them in native pixels. It then stores a
 * closure in resetPosition that reverses them. Companion state is shared by all instances: one
 * active helper, plus the page body view and its original translationY, captured once per session.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.View

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.times
import io.dcloud.uts.inc
import io.dcloud.uts.dec
import io.dcloud.uts.unaryMinus
import io.dcloud.uts.toString
import io.dcloud.uts.numberEquals

/**
 * The resolver receives the height of the rect being adjusted; its result is floored at 0 and
 * capped at that height before use.
 */
open class UniAndroidAdjustPositionHelper(private var element: UniNativeViewElement, resolveCursorBottomOffset: (Number) -> Number) {
	companion object {
		/**
		 * Set by adjustForKeyboardHeight; cleared only by the helper that holds it, in
		 * resetElementPosition or clearSharedSessionState.
		 */
		private var activeHelper: UniAndroidAdjustPositionHelper? = null
		private var sessionPageBodyView: View? = null
		/**
		 * Holds the body's translationY from before any adjustment in this session; every restore
		 * writes this value back.
		 */
		private var sessionPageBodyOriginTranslationY: Number = 0
	}
	private var resolveCursorBottomOffset: (Number) -> Number = resolveCursorBottomOffset
	private var useLargerAncestorRect: Boolean = true
	/**
	 * The value "textarea" routes trace output to the textarea log whatever the tag.
	 */
	private var traceCategory: String = ""
	/**
	 * Kept non-negative by its setter; it is subtracted from planned parent scroll deltas first,
	 * then from the root translation.
	 */
	private var adjustDistanceReduction: Number = 0
	/**
	 * Ordered nearest ancestor first; snapshot and plan indexes point into this array.
	 */
	private var scrollAbleParents: UTSArray<UniElement> = UTSArray<UniElement>()
	/**
	 * Replaced after each applied adjustment with a closure that undoes it; reset to a no-op once
	 * run or discarded.
	 */
	private var resetPosition: () -> Unit = fun() {}
	private var allowRootTranslateAfterParentScroll: Boolean = false
	private var hasCollectedScrollAbleParents: Boolean = false
	private var hasLocalAdjustment: Boolean = false
	/**
	 * When true, the ancestor search keeps climbing past the first taller ancestor and uses the
	 * last taller one found before a scrollable boundary.
	 */
	private var preferFarthestLargerAncestorRect: Boolean = false
	open fun setCursorBottomOffsetResolver(resolveCursorBottomOffset: (Number) -> Number) {
		this.resolveCursorBottomOffset = resolveCursorBottomOffset
	}
	open fun setAdjustDistanceReduction(value: Number) {
		this.adjustDistanceReduction = Math.max(0, value)
	}
	open fun setUseLargerAncestorRect(value: Boolean) {
		this.useLargerAncestorRect = value
	}
	open fun setPreferFarthestLargerAncestorRect(value: Boolean) {
		this.preferFarthestLargerAncestorRect = value
	}
	open fun setAllowRootTranslateAfterParentScroll(value: Boolean) {
		this.allowRootTranslateAfterParentScroll = value
	}
	open fun setTraceCategory(value: String) {
		this.traceCategory = value
	}
	private fun shouldTrace(): Boolean {
		return shouldTraceAndroidInputAdjust(this.element.tagName) || shouldTraceAndroidTextareaAdjust(this.element.tagName)
	}
	/**
	 * Uses the textarea log when the category or tag asks for it, otherwise the input log.
	 */
	private fun trace(message: String) {
		val tag = this.element.tagName
		if (this.traceCategory == "textarea" || shouldTraceAndroidTextareaAdjust(tag)) {
			logAndroidTextareaAdjust("helper tag=" + tag + " " + message)
			return
		}
		logAndroidInputAdjust("helper tag=" + tag + " " + message)
	}
	/**
	 * Both steps are guarded, so repeating them in adjustForKeyboardHeight does no extra work.
	 */
	open fun prepareForEditing() {
		this.collectScrollAbleParents()
		this.captureSessionPageBodyIfNeeded()
	}
	open fun adjustForKeyboardHeight(keyboardHeight: Number, cursorSpacing: Number) {
		this.collectScrollAbleParents()
		this.captureSessionPageBodyIfNeeded()
		val currentActiveHelper = activeHelper
		// Another helper's closure is dropped without running, so a later reset on that helper
		// cannot undo positions set here.
		if (currentActiveHelper != null && currentActiveHelper != this) {
			currentActiveHelper.clearLocalResetPosition()
		}
		// The body translation and this helper's earlier adjustment are undone first, so the rects
		// measured below come from the unadjusted layout.
		this.restoreSessionPageBodyTranslation()
		this.resetElementPosition()
		activeHelper = this
		// A keyboard height of zero or less leaves only the reset above, with nothing adjusted.
		if (keyboardHeight > 0) {
			val logicalWindowHeight = this.element.uniPage.getHeight()
			val pageBodyTop = this.element.uniPage.getPageBody().top
			val pageBodyBottom = this.element.uniPage.getPageBody().bottom
			val pageBodyHeight = this.element.uniPage.getPageBody().height
			val adjustWindowHeight: Number = pageBodyHeight
			val rect = this.element.getBoundingClientRect()
			val targetRect = this.resolveAdjustTargetRect(rect)
			val cursorBottomOffsetRaw = this.resolveCursorBottomOffset(targetRect.height)
			val cursorBottomOffset = Math.max(0, cursorBottomOffsetRaw)
			// Example: the resolver returns 30 for a 20-high target, giving 20; a negative result
			// becomes 0; with zero height the offset is left uncapped.
			val clampedCursorBottomOffset = if (targetRect.height > 0) {
				Math.min(cursorBottomOffset, targetRect.height)
			} else {
				cursorBottomOffset
			}
			// Example: body 800, keyboard 300, offset 20 gives at most 480, so a requested spacing
			// of 600 becomes 480 and -5 becomes 0.
			val maxCursorSpacing = Math.max(0, adjustWindowHeight - keyboardHeight - clampedCursorBottomOffset)
			val clampedCursorSpacing = Math.min(Math.max(0, cursorSpacing), maxCursorSpacing)
			val rectBottom = targetRect.y + targetRect.height
			// Root translation is allowed only for a target with height that overlaps the vertical
			// range 0 to adjustWindowHeight.
			val allowRootTranslate = targetRect.height > 0 && targetRect.y < adjustWindowHeight && rectBottom > 0
			val nativeWindowHeight = this.resolveNativeWindowHeight()
			// Only nativeScale is used to apply scrolls; the other native values below feed the
			// trace.
			val nativeScale = resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight)
			val rectYNative = convertAndroidLogicalToNativePx(targetRect.y, nativeWindowHeight, logicalWindowHeight)
			val rectHeightNative = convertAndroidLogicalToNativePx(targetRect.height, nativeWindowHeight, logicalWindowHeight)
			val keyboardHeightNative = convertAndroidLogicalToNativePx(keyboardHeight, nativeWindowHeight, logicalWindowHeight)
			val cursorBottomOffsetNative = convertAndroidLogicalToNativePx(clampedCursorBottomOffset, nativeWindowHeight, logicalWindowHeight)
			val cursorSpacingNative = convertAndroidLogicalToNativePx(clampedCursorSpacing, nativeWindowHeight, logicalWindowHeight)
			val rectBottomNative = rectYNative + rectHeightNative
			val allowRootTranslateNative = rectHeightNative > 0 && rectYNative < nativeWindowHeight && rectBottomNative > 0
			// Every parent is recorded before any scroll, so plans and reset closures can compare
			// against pre-adjust positions by index.
			val parentSnapshots = UTSArray<UniAndroidAdjustPositionParentSnapshot>()
			var i: Number = 0
			while (i < this.scrollAbleParents.length) {
				val parent = this.scrollAbleParents[i]
				val parentRect = parent.getBoundingClientRect()
				val parentSnapshot = UniAndroidAdjustPositionParentSnapshot()
				parentSnapshot.index = i
				parentSnapshot.y = parentRect.y
				parentSnapshot.height = parentRect.height
				parentSnapshot.scrollTop = parent.scrollTop
				parentSnapshot.scrollLeft = parent.scrollLeft
				parentSnapshot.scrollHeight = parent.scrollHeight
				parentSnapshots.push(parentSnapshot)
				i++
			}
			// Example: y 500 and height 40 give 460; a target whose height exceeds its y gives 0.
			val maxAdjustDistance = Math.max(0, targetRect.y - targetRect.height)
			val plan = createAndroidAdjustPositionPlan(
				adjustWindowHeight,
				keyboardHeight,
				targetRect.y,
				clampedCursorBottomOffset,
				clampedCursorSpacing,
				parentSnapshots,
				allowRootTranslate,
				this.allowRootTranslateAfterParentScroll,
				maxAdjustDistance,
			)
			// The same inputs with no keyboard, no spacing and no root translation; reset closures
			// take each parent's restore scroll top from this plan.
			val restorePlan = createAndroidAdjustPositionPlan(
				adjustWindowHeight,
				0,
				targetRect.y,
				clampedCursorBottomOffset,
				0,
				parentSnapshots,
				false,
				false,
				maxAdjustDistance,
			)
			var remainingReduction: Number = this.adjustDistanceReduction
			// Example: reduction 50, last plan scrolls 100 to 130 (delta 30), giving top 100 and
			// 20 left; the next plan with delta 40 keeps 20 of it. A plan that scrolls up has
			// delta 0 and is set back to its snapshot top. Any leftover reduction is taken from
			// the root translation. The edited plan is the one applied and captured below.
			if (remainingReduction > 0 && plan.shouldAdjust) {
				var j: Number = plan.parentPlans.length - 1
				while (j >= 0 && remainingReduction > 0) {
					val parentPlan = plan.parentPlans[j]
					val parentSnapshot = parentSnapshots[parentPlan.index]
					val scrollDelta = Math.max(0, parentPlan.scrollTop - parentSnapshot.scrollTop)
					val allowedScrollDelta = Math.max(0, scrollDelta - remainingReduction)
					remainingReduction -= scrollDelta - allowedScrollDelta
					parentPlan.scrollTop = parentSnapshot.scrollTop + allowedScrollDelta
					j--
				}
				if (remainingReduction > 0 && plan.rootTranslateY > 0) {
					val rootTranslateY = Math.max(0, plan.rootTranslateY - remainingReduction)
					remainingReduction -= plan.rootTranslateY - rootTranslateY
					plan.rootTranslateY = rootTranslateY
				}
			}
			this.trace(
				"adjust" +
				" logicalWindowHeight=" + logicalWindowHeight.toString(10) +
				" pageBodyTop=" + pageBodyTop.toString() +
				" pageBodyBottom=" + pageBodyBottom.toString() +
				" pageBodyHeight=" + pageBodyHeight.toString() +
				" adjustWindowHeight=" + pageBodyHeight.toString() +
				" keyboardHeight=" + keyboardHeight.toString(10) +
				" elementRectY=" + rect.y.toString(10) +
				" elementRectHeight=" + rect.height.toString(10) +
				" rectY=" + targetRect.y.toString(10) +
				" rectHeight=" + targetRect.height.toString(10) +
				" cursorBottomOffset=" + clampedCursorBottomOffset.toString(10) +
				" cursorSpacing=" + clampedCursorSpacing.toString(10) +
				" allowRootTranslate=" + allowRootTranslate.toString() +
				" nativeWindowHeight=" + nativeWindowHeight.toString(10) +
				" rectYPx=" + rectYNative.toString(10) +
				" rectHeightPx=" + rectHeightNative.toString(10) +
				" keyboardHeightPx=" + keyboardHeightNative.toString(10) +
				" cursorBottomOffsetPx=" + cursorBottomOffsetNative.toString(10) +
				" cursorSpacingPx=" + cursorSpacingNative.toString(10) +
				" allowRootTranslateNative=" + allowRootTranslateNative.toString() +
				" maxAdjustDistance=" + maxAdjustDistance.toString(10) +
				" adjustDistanceReduction=" + this.adjustDistanceReduction.toString(10) +
				" remainingReduction=" + remainingReduction.toString(10) +
				" parents=" + summarizeAndroidParentSnapshots(parentSnapshots) +
				" plans=" + summarizeAndroidParentPlans(plan.parentPlans) +
				" restorePlans=" + summarizeAndroidParentPlans(restorePlan.parentPlans) +
				" rootTranslateY=" + plan.rootTranslateY.toString(10) +
				" shouldAdjust=" + plan.shouldAdjust.toString()
			)
			// Without an adjustment no closure is installed, so resetPosition stays the no-op set
			// by resetElementPosition above.
			if (!plan.shouldAdjust) {
				return
			}
			var k: Number = 0
			while (k < plan.parentPlans.length) {
				val parentPlan = plan.parentPlans[k]
				val parent = this.scrollAbleParents[parentPlan.index]
				// Plan values are logical units, scaled to native pixels for scrollTo; the current
				// horizontal scroll is kept.
				val nativeScrollTop = parentPlan.scrollTop * nativeScale
				val nativeScrollLeft = parent.scrollLeft * nativeScale
				this.trace(
					"applyParentScroll index=" + parentPlan.index.toString(10) +
					" logicalTop=" + parentPlan.scrollTop.toString(10) +
					" nativeTop=" + nativeScrollTop.toString(10)
				)
				parent.scrollTo(nativeScrollLeft, nativeScrollTop)
				k++
			}
			// Measured after scrolling only for the trace.
			val postAdjustRect = this.element.getBoundingClientRect()
			val postAdjustTargetRect = this.resolveAdjustTargetRect(postAdjustRect)
			var parentSummary = ""
			var m: Number = 0
			while (m < this.scrollAbleParents.length) {
				val parent = this.scrollAbleParents[m]
				if (m > 0) {
					parentSummary += ";"
				}
				parentSummary += "#" + m.toString(10) + "(top=" + parent.scrollTop.toString(10) + ",left=" + parent.scrollLeft.toString(10) + ")"
				m++
			}
			this.trace(
				"postAdjust" +
				" elementRectY=" + postAdjustRect.y.toString(10) +
				" elementRectHeight=" + postAdjustRect.height.toString(10) +
				" targetRectY=" + postAdjustTargetRect.y.toString(10) +
				" targetRectHeight=" + postAdjustTargetRect.height.toString(10) +
				" parents=" + parentSummary
			)
			// pageBodyView and its origin are copied into locals, so the closure restores the
			// values seen now even if the session state is cleared later.
			if (plan.rootTranslateY > 0) {
				val pageBodyView = sessionPageBodyView
				val originTranslationY = sessionPageBodyOriginTranslationY
				val nativeRootTranslateY = convertAndroidLogicalToNativePx(plan.rootTranslateY, nativeWindowHeight, logicalWindowHeight)
				if (pageBodyView != null) {
					// Negated so the body moves up by the planned distance.
					pageBodyView.setTranslationY((-nativeRootTranslateY).toFloat())
				}
				this.trace(
					"applyPageBodyTranslation logical=" + plan.rootTranslateY.toString(10) +
					" native=" + nativeRootTranslateY.toString(10)
				)
				// The closure captures this call's plan, snapshots, restore plan and scale,
				// restores each scrolled parent's original scrollLeft and restore-plan top, then
				// puts the body back.
				this.resetPosition = fun() {
					var n: Number = 0
					while (n < plan.parentPlans.length) {
						val parentPlan = plan.parentPlans[n]
						val parent = this.scrollAbleParents[parentPlan.index]
						val parentSnapshot = parentSnapshots[parentPlan.index]
						val resetScrollTop = this.resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restorePlan)
						parent.scrollTo(parentSnapshot.scrollLeft * nativeScale, resetScrollTop * nativeScale)
						n++
					}
					if (pageBodyView != null) {
						pageBodyView.setTranslationY(originTranslationY.toFloat())
					}
				}
			} else {
				// Same restore without the body, since it was not translated.
				this.resetPosition = fun() {
					var n: Number = 0
					while (n < plan.parentPlans.length) {
						val parentPlan = plan.parentPlans[n]
						val parent = this.scrollAbleParents[parentPlan.index]
						val parentSnapshot = parentSnapshots[parentPlan.index]
						val resetScrollTop = this.resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restorePlan)
						parent.scrollTo(parentSnapshot.scrollLeft * nativeScale, resetScrollTop * nativeScale)
						n++
					}
				}
			}
			this.hasLocalAdjustment = true
		}
	}
	/**
	 * Scans the restore plan linearly for the parent's index and falls back to the snapshot top
	 * when no entry exists.
	 */
	private fun resolveRestoreScrollTop(parentIndex: Number, parentSnapshot: UniAndroidAdjustPositionParentSnapshot, restorePlan: UniAndroidAdjustPositionPlan): Number {
		var i: Number = 0
		while (i < restorePlan.parentPlans.length) {
			val restorePlanItem = restorePlan.parentPlans[i]
			if (numberEquals(restorePlanItem.index, parentIndex)) {
				return restorePlanItem.scrollTop
			}
			i++
		}
		return parentSnapshot.scrollTop
	}
	/**
	 * The closure is replaced by a no-op after running, so a second call changes nothing.
	 */
	open fun resetElementPosition() {
		this.resetPosition()
		this.clearLocalResetPosition()
		if (activeHelper === this) {
			activeHelper = null
		}
	}
	/**
	 * Also restores the body and forgets the session, so the next capture records a fresh origin.
	 */
	open fun resetSessionPosition() {
		this.resetElementPosition()
		this.clearSharedSessionState(true)
	}
	/**
	 * Emptying the array and clearing the flag makes the next call rebuild the ancestor list.
	 */
	open fun destroy() {
		this.resetSessionPosition()
		this.scrollAbleParents.length = 0
		this.hasCollectedScrollAbleParents = false
	}
	private fun clearLocalResetPosition() {
		this.resetPosition = fun() {}
		this.hasLocalAdjustment = false
	}
	/**
	 * A different body view means the page changed: the old session is restored and cleared first.
	 * Only the first capture sets the origin. If no view resolves, the session stays empty and the
	 * next call tries again.
	 */
	private fun captureSessionPageBodyIfNeeded() {
		val pageBodyView = this.resolvePageBodyView()
		val currentPageBodyView = sessionPageBodyView
		if (currentPageBodyView != null && currentPageBodyView !== pageBodyView) {
			this.clearSharedSessionState(true)
		}
		if (sessionPageBodyView != null) {
			return
		}
		sessionPageBodyView = pageBodyView
		sessionPageBodyOriginTranslationY = if (pageBodyView != null) pageBodyView.getTranslationY() else 0
	}
	/**
	 * The scrollable ancestor itself is checked for height before the walk stops. Example: an
	 * element 40 high, parent 40, grandparent 120 gives the grandparent's rect. With no taller
	 * ancestor, the element's own rect is returned.
	 */
	private fun resolveAdjustTargetRect(rect: DOMRect): DOMRect {
		// Walk up to the first scrollable ancestor, picking an ancestor taller than the element
		if (this.useLargerAncestorRect) {
			var targetRect: DOMRect? = null
			var targetAncestorDepth: Number = -1
			var targetAncestorTag = ""
			var ancestorElement: UniElement? = this.element.parentElement
			var ancestorDepth: Number = 0
			while (ancestorElement != null) {
				val ancestorRect = ancestorElement.getBoundingClientRect()
				if (ancestorRect.height > rect.height) {
					targetRect = ancestorRect
					targetAncestorDepth = ancestorDepth
					targetAncestorTag = ancestorElement.tagName
					if (!this.preferFarthestLargerAncestorRect) {
						break
					}
				}
				if (isScrollAbleTagName(ancestorElement.tagName)) {
					break
				}
				ancestorElement = ancestorElement.parentElement
				ancestorDepth = ancestorDepth + 1
			}
			if (targetRect != null) {
				this.trace(
					"resolveAdjustTargetRect" +
					" tag=" + this.element.tagName +
					" elementY=" + rect.y.toString(10) +
					" elementHeight=" + rect.height.toString(10) +
					" ancestorDepth=" + targetAncestorDepth.toString(10) +
					" ancestorTag=" + targetAncestorTag +
					" ancestorY=" + targetRect.y.toString(10) +
					" ancestorHeight=" + targetRect.height.toString(10) +
					" preferFarthest=" + this.preferFarthestLargerAncestorRect.toString()
				)
				return targetRect
			}
		}
		return rect
	}
	/**
	 * Returns 0 without an activity; otherwise the decor view height in native pixels.
	 */
	private fun resolveNativeWindowHeight(): Number {
		val activity = this.element.getAndroidActivity()
		if (activity == null) {
			return 0
		}
		return activity.getWindow().getDecorView().getHeight()
	}
	private fun restoreSessionPageBodyTranslation() {
		val pageBodyView = sessionPageBodyView
		if (pageBodyView == null) {
			return
		}
		pageBodyView.setTranslationY(sessionPageBodyOriginTranslationY.toFloat())
	}
	/**
	 * Gives up the active role only if this helper holds it.
	 */
	private fun clearSharedSessionState(restorePageBodyTranslation: Boolean) {
		if (restorePageBodyTranslation) {
			this.restoreSessionPageBodyTranslation()
		}
		sessionPageBodyView = null
		sessionPageBodyOriginTranslationY = 0
		if (activeHelper === this) {
			activeHelper = null
		}
	}
	/**
	 * An element with no parent returns its own view.
	 */
	private fun resolvePageBodyView(): View? {
		// The element directly below the topmost ancestor carries the page body view
		var current: UniElement? = this.element
		var root: UniElement = this.element
		while (current != null && current.parentElement != null) {
			root = current
			current = current.parentElement
		}
		return root.getAndroidView()
	}
	/**
	 * Collects every scrollable ancestor up to the root, not only the nearest, once per helper
	 * until destroy.
	 */
	private fun collectScrollAbleParents() {
		if (this.hasCollectedScrollAbleParents) {
			return
		}
		var current: UniElement? = this.element.parentElement
		while (current != null) {
			if (isScrollAbleTagName(current.tagName)) {
				this.scrollAbleParents.push(current)
			}
			current = current.parentElement
		}
		this.hasCollectedScrollAbleParents = true
	}
}
