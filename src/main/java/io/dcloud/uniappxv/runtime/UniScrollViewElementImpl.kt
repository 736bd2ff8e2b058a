/*
 * Connects a scroll-view element to a native scroll view. Attribute writes and child changes
 * become tasks queued with setPropTaskToRender. Each task later looks up the current
 * UniNativeScrollViewImpl and its inner container, and does nothing if either is missing. The
 * native reference is captured whenever nativeView is assigned and cleared on destroy, so every
 * getter and task rechecks it for null. Geometry getters read pixel values from the container as
 * ScrollableView2 and convert them with value2dip. Inserted sticky children turn on sticky mode, a
 * nested-scroll header plus body toggles nested-scroll wiring, and scrollTo and scrollBy run their
 * scrolling on the UI thread.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.ScrollableView2
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper

class UniScrollViewElementImpl: UniElementImpl(), UniScrollViewElement {
	/**
	 * Becomes true the first time a sticky-header or sticky-section child is inserted; nothing
	 * shown here sets it back to false.
	 */
	var shouldSticky = false
	/**
	 * True only while the children include both a nested-scroll header and a nested-scroll body,
	 * as computed by updateNestedStructureIfNeeded.
	 */
	private var hasNestedChildren = false

	open override fun destroy() {
		// Cleared before the base teardown, so render tasks that run afterwards find no native
		// view and skip their work.
		scrollView = null
		super.destroy()
	}
	private var scrollView: UniNativeScrollViewImpl? = null
	/**
	 * An empty id returns null instead of building a bare "#" selector; otherwise "item3" is
	 * looked up as "#item3".
	 */
	fun getChildElementById(id: String): UniElement? {
		if (id.length == 0) {
			return null
		}
		return this.querySelector("#" + id)
	}
	/**
	 * Falls back to 1 while no native scroll view is attached.
	 */
	open val direction: Int
		get() {
			val nativeScrollView = this.scrollView
			if (nativeScrollView != null) {
				return nativeScrollView.scrollDirection
			}
			return 1
		}
	override var nativeView: UniNativeBaseView?
		get() = super.nativeView
		set(value) {
			super.nativeView = value
			// A native view of any other type leaves scrollView null, which turns every native
			// operation in this class into a no-op.
			this.scrollView = value as? UniNativeScrollViewImpl
			// Re-applies nested-scroll wiring to the new native view, in case both nested children
			// were detected before the view existed.
			refreshNestedScrollListener()
		}

	/**
	 * Yields 0 (converted to dip) when there is no native view or container; the container is
	 * expected to implement ScrollableView2.
	 */
	override val scrollHeight: Number
		get() {
			val nativeScrollView = this.scrollView
			var scrollHeight = 0
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					scrollHeight = (scrollContainer as ScrollableView2).scrollHeight
				}
			}
			return ValueHelper.value2dip(scrollHeight)
		}

	/**
	 * The getter reads the container's pixel scrollX. The setter does not scroll directly: it
	 * writes the scroll-left attribute, which setAttrProp applies through a render task.
	 */
	override var scrollLeft: Number
		get() {
			val nativeScrollView = this.scrollView
			var scrollX = 0
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					scrollX = (scrollContainer as ScrollableView2).scrollX
				}
			}
			return ValueHelper.value2dip(scrollX)
		}
		set(value) {
			setAnyAttribute("scroll-left", value)
		}

	/**
	 * Same pattern as scrollLeft, using the container's scrollY and the scroll-top attribute.
	 */
	override var scrollTop: Number
		get() {
			val nativeScrollView = this.scrollView
			var scrollY = 0
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					scrollY = (scrollContainer as ScrollableView2).scrollY
				}
			}
			return ValueHelper.value2dip(scrollY)
		}
		set(value) {
			setAnyAttribute("scroll-top", value)
		}

	override val scrollWidth: Number
		get() {
			val nativeScrollView = this.scrollView
			var scrollWidth = 0
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					scrollWidth = (scrollContainer as ScrollableView2).scrollWidth
				}
			}
			return ValueHelper.value2dip(scrollWidth)
		}

	/**
	 * Inserting a child before itself when it is already a child here is a no-op. Sticky marking
	 * happens before the base insert.
	 */
	override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement {
		if (newChild === refChild && newChild.parentElement === this) {
			return newChild
		}
		markStickyChild(newChild)
		
		// 检查是否需要更新嵌套结构
		val isNestedScrollChild = newChild is UniNestedScrollHeaderElementImpl || newChild is UniNestedScrollBodyElementImpl
		
		val result = super.insertBefore(newChild, refChild)
		
		// 如果添加了嵌套子元素，需要更新嵌套结构
		if (isNestedScrollChild && !hasNestedChildren) {
			updateNestedStructureIfNeeded()
		}
		
		return result
	}

	/**
	 * Locks or unlocks the container's own scroll control with the same flag, then lets the base
	 * class handle the parent side.
	 */
	override fun preventParentInterception(prevent: Boolean) {
		val nativeScrollView = this.scrollView
		if (nativeScrollView != null) {
			val scrollContainer = nativeScrollView.scrollView
			if (scrollContainer != null) {
				(scrollContainer as ScrollableView2).setScrollControlLocked(prevent)
			}
		}
		super.preventParentInterception(prevent)
	}

	override fun removeChild(oldChild: UniElement): UniElement {
		// 检查是否需要更新嵌套结构
		val isNestedScrollChild = oldChild is UniNestedScrollHeaderElementImpl || oldChild is UniNestedScrollBodyElementImpl
		
		val result = super.removeChild(oldChild)
		
		// 如果移除了嵌套子元素，需要更新嵌套结构
		if (isNestedScrollChild && hasNestedChildren) {
			updateNestedStructureIfNeeded()
		}
		
		return result
	}

	/**
	 * Each recognised name queues a render task and returns true at once, before the task runs.
	 * The value is captured and converted inside the task, and unrecognised names go to the base
	 * class.
	 */
	override fun setAttrProp(name: String, value: Any?): Boolean {
		when (name) {
			"scroll-top" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					// The float is passed unconverted, unlike the threshold attributes below,
					// which go through value2px.
					nativeScrollView.scrollTop(ValueHelper.getFloat(value))
				}
			}
			"associative-container" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					val type = UniNativeScrollViewAssociativeContainerType.from(value)
					val scrollContainer = nativeScrollView.scrollView
					if (scrollContainer != null) {
						(scrollContainer as ScrollableView2).setScrollAssociativeContainer(type)
					}
				}
			}
			"refresher-enabled" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherEnabled(ValueHelper.toBoolean(value, true))
				}
			}
			"refresher-triggered" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherTriggered = ValueHelper.toBoolean(value)
					// The flag is stored first because applyRefreshTriggered acts on the value
					// just set.
					nativeScrollView.applyRefreshTriggered()
				}
			}
			"android-scrollbar-draggable" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.androidScrollbarDraggable(ValueHelper.toBoolean(value, false))
				}
			}
			"android-overscroll" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.androidOverScroll(ValueHelper.toBoolean(value, false))
				}
			}
			"direction" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.direction(UniNativeScrollViewDirectionType.from(value))
				}
			}
			"refresher-default-style" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherDefaultStyle(UniNativeScrollViewRefresherStyleType.from(value))
				}
			}
			"refresher-background" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherBackground(ValueHelper.valueToColor(value))
				}
			}
			"bounces" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.bounces(ValueHelper.toBoolean(value, true))
				}
			}
			"android-refresher-color" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					// A null value clears the Android refresher colour instead of being run
					// through valueToColor; updateRefresher then applies the change.
					val color: Int?
					if (value != null) {
						color = ValueHelper.valueToColor(value)
					} else {
						color = null
					}
					nativeScrollView.refresherColorAndroid = color
					nativeScrollView.updateRefresher()
				}
			}
			"refresher-max-drag-distance" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherMaxDragDistance(ValueHelper.getFloat(value))
				}
			}
			"scroll-left" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.scrollLeft(ValueHelper.getFloat(value))
				}
			}
			"scroll-with-animation" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					// Only stored here; scrollTo(x, y) and scrollBy read scrollAnimated when they
					// run.
					nativeScrollView.scrollAnimated = ValueHelper.toBoolean(value)
				}
			}
			"show-scrollbar" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					val showScrollbar = ValueHelper.toBoolean(value, true)
					val scrollContainer = nativeScrollView.scrollView
					if (scrollContainer != null) {
						(scrollContainer as ScrollableView2).setScrollbarVisible(showScrollbar)
					}
				}
			}
			"scroll-into-view" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.scrollIntoView(ValueHelper.value2String(value))
				}
			}
			"upper-threshold" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					// getFloat receives 50f as its fallback, and the result is converted to pixels
					// before it reaches the container; lower-threshold does the same.
					val threshold = ValueHelper.value2px(ValueHelper.getFloat(value, 50f))
					val scrollContainer = nativeScrollView.scrollView
					if (scrollContainer != null) {
						(scrollContainer as ScrollableView2).setUpperLength(threshold)
					}
				}
			}
			"lower-threshold" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					val threshold = ValueHelper.value2px(ValueHelper.getFloat(value, 50f))
					val scrollContainer = nativeScrollView.scrollView
					if (scrollContainer != null) {
						(scrollContainer as ScrollableView2).setLowerLength(threshold)
					}
				}
			}
			"refresher-threshold" -> setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.refresherThreshold(ValueHelper.getFloat(value))
				}
			}
			else -> return super.setAttrProp(name, value)
		}
		// Reached only for names handled above, since the else branch returns the base result
		// itself.
		return true
	}

	/**
	 * Scans the children and stops early once both kinds are found. A task is queued only when the
	 * computed state differs from hasNestedChildren. In either direction, the task flips
	 * stickyFlag and registers the native view as the container's parent nested-scroll listener,
	 * and skips if stickyFlag already matches.
	 */
	fun updateNestedStructureIfNeeded() {
		// 检查是否有嵌套滚动子元素
		var hasHeader = false
		var hasBody = false
		
		for (child in children) {
			if (child is UniNestedScrollHeaderElementImpl) {
				hasHeader = true
			} else if (child is UniNestedScrollBodyElementImpl) {
				hasBody = true
			}
			
			if (hasHeader && hasBody) {
				break
			}
		}
		
		// The field is updated now, on the calling side, so later insert and remove checks see the
		// new state before the render task runs.
		val previous = hasNestedChildren
		val shouldEnableNesting = hasHeader && hasBody
		if (previous != shouldEnableNesting) {
			hasNestedChildren = shouldEnableNesting
			setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null && nativeScrollView.stickyFlag != shouldEnableNesting) {
					nativeScrollView.stickyFlag = shouldEnableNesting
					val scrollContainer = nativeScrollView.scrollView
					if (scrollContainer != null) {
						(scrollContainer as ScrollableView2).setParentNestedScrollListener(nativeScrollView)
					}
				}
			}
		}
	}

	/**
	 * Sticky mode is switched on at most once; later sticky children skip both the flag update and
	 * the render task.
	 */
	private fun markStickyChild(child: UniElement) {
		if (!this.shouldSticky && (child is UniStickyHeaderElementImpl || child is UniStickySectionElementImpl)) {
			this.shouldSticky = true
			setPropTaskToRender {
				val nativeScrollView = this.scrollView
				if (nativeScrollView != null) {
					nativeScrollView.shouldSticky(this.shouldSticky)
				}
			}
		}
	}

	/**
	 * Only ever enables nesting on the current native view; turning it off is left to
	 * updateNestedStructureIfNeeded.
	 */
	private fun refreshNestedScrollListener() {
		if (!hasNestedChildren) {
			return
		}
		setPropTaskToRender {
			val nativeScrollView = this.scrollView
			if (nativeScrollView != null && !nativeScrollView.stickyFlag) {
				nativeScrollView.stickyFlag = true
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					(scrollContainer as ScrollableView2).setParentNestedScrollListener(nativeScrollView)
				}
			}
		}
	}

	/**
	 * scrollTo 滚动控制（指定动画时长）
	 */
	override fun scrollTo(x: Number, y: Number, duration: Number) {
		// The third argument is always false here, so scrollAnimated does not affect this
		// overload; only the normalised duration shapes the animation.
		val normalizedDuration = ValueHelper.normalizeExplicitScrollAnimationDuration(duration)
		val runAnimatedScroll = {
			val nativeScrollView = this.scrollView
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					(scrollContainer as ScrollableView2).animateScrollTo(
						x.toInt(),
						y.toInt(),
						false,
						normalizedDuration,
						null
					)
				}
			}
		}

		// On the UI thread the scroll is applied before the call returns; elsewhere it is posted
		// to the UI thread.
		if (ThreadManager.isUIThread()) {
			runAnimatedScroll.invoke()
		} else {
			ThreadManager.runOnUI { runAnimatedScroll.invoke() }
		}

	}
	/**
	 * scrollTo 滚动控制
	 */
	override fun scrollTo(x: Number, y: Number) {
		// Unlike the duration overload, this one animates according to the stored
		// scroll-with-animation flag.
		val runInstantScroll = {
			val nativeScrollView = this.scrollView
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					(scrollContainer as ScrollableView2).animateScrollTo(
						x.toInt(),
						y.toInt(),
						nativeScrollView.scrollAnimated
					)
				}
			}
		}

		if (ThreadManager.isUIThread()) {
			runInstantScroll.invoke()
		} else {
			ThreadManager.runOnUI {
				runInstantScroll.invoke()
			}
		}

	}

	/**
	 * scrollBy 滚动控制
	 */
	override fun scrollBy(deltaX: Number, deltaY: Number) {
		// Always posted, even from the UI thread, so the scroll happens after the current UI work
		// rather than inline.
		ThreadManager.runOnUI {
			val nativeScrollView = this.scrollView
			if (nativeScrollView != null) {
				val scrollContainer = nativeScrollView.scrollView
				if (scrollContainer != null) {
					(scrollContainer as ScrollableView2).animateScrollBy(
						deltaX.toInt(),
						deltaY.toInt(),
						nativeScrollView.scrollAnimated
					)
				}
			}
		}
	}

}
