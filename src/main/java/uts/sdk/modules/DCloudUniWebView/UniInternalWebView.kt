/*
 * A WebView that can hand text selection a DisableMenuCallback instead of the caller's callback,
 * and that decides how touch scrolling is shared with its parent. dispatchTouchEvent picks one of
 * three paths. With "none", the parent is kept from intercepting. With a "nested-scroll-view"
 * container, the view sends it nested-scroll deltas. With any other container, the parent regains
 * interception only when the page sits at an edge. Edge tests use mContentWidth, which
 * registerContentHeightObserver fills from an injected script.
 */
package uts.sdk.modules.DCloudUniWebView

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.roundToInt

class UniInternalWebView : WebView {
	// disableUserSelectMenu
	internal var mDisableUserSelectMenu = false
	/**
	 * Both overloads substitute the same callback when mDisableUserSelectMenu is set, so the flag
	 * holds whichever startActionMode variant the platform calls.
	 */
	override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
		if (mDisableUserSelectMenu) {
			return super.startActionMode(DisableMenuCallback())
		}
		return super.startActionMode(callback)
	}

	override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
		if (mDisableUserSelectMenu) {
			return super.startActionMode(DisableMenuCallback(), type)
		}
		return super.startActionMode(callback, type)
	}

	// nestedScrollType
	companion object {
		/**
		 * Axis codes; the values 1 and 2 are also passed to startNestedScroll, where they match
		 * ViewCompat.SCROLL_AXIS_HORIZONTAL and SCROLL_AXIS_VERTICAL.
		 */
		private const val VPOS_NONE: Int = 0
		private const val VPOS_X: Int = 1
		private const val VPOS_Y: Int = 2
	}

	private var scrollAxis: Int = VPOS_NONE
	private var lastX = 0f
	private var lastY = 0f
	private var downX = 0f
	private var downY = 0f
	/**
	 * dispatchTouchEvent tests "none", "all", "horizontal" and "vertical"; any other value leaves
	 * the parent blocked from intercepting for the whole gesture.
	 */
	internal var mNestedScrollType: String = "all"
	internal var mAssociativeContainer: String = ""
	private val touchSlop: Int
	internal var mContentHeight = 0f
	private var mContentWidth = 0f
	/**
	 * Read once at construction; edge tests multiply contentHeight and mContentWidth by it to
	 * compare them with pixel scroll offsets.
	 */
	internal var mScale: Float = this.scale

	private val offsetInWindow = IntArray(2)
	private val nestedScrollingHelper = NestedScrollingChildHelper(this).apply {
		isNestedScrollingEnabled = true
	}

	constructor(context: Context) : this(context, null)

	constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
		val configuration = ViewConfiguration.get(context)
		touchSlop = configuration.scaledTouchSlop
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		// With "none" the parent is told not to intercept on every event, so the WebView keeps the
		// whole gesture.
		if (mNestedScrollType == "none") {
			parent?.requestDisallowInterceptTouchEvent(true)
		} else {
			if (mAssociativeContainer == "nested-scroll-view") {
				when (event.action) {
					MotionEvent.ACTION_MOVE -> {
						// Positive when the finger moved up or left since the previous event, and
						// negative when it moved down or right.
						val previousDeltaX = lastX.roundToInt() - event.rawX.roundToInt()
						val previousDeltaY = lastY.roundToInt() - event.rawY.roundToInt()
						lastX = event.rawX
						lastY = event.rawY
						if (scrollAxis == VPOS_NONE) {
							val offsetX = abs(event.rawX - downX)
							val offsetY = abs(event.rawY - downY)
							// An axis locks only once travel from the down point passes touchSlop
							// and is more than twice the other axis; with slop 16, dy 20 and dx 8,
							// vertical is chosen. It stays locked until up or cancel.
							if (offsetY > touchSlop && offsetY > offsetX * 2 && (mNestedScrollType == "all" || mNestedScrollType == "vertical")) {
								scrollAxis = VPOS_Y
								nestedScrollingHelper.startNestedScroll(VPOS_Y, ViewCompat.TYPE_TOUCH)
							} else if (offsetX > touchSlop && offsetX > offsetY * 2 && (mNestedScrollType == "all" || mNestedScrollType == "horizontal")) {
								scrollAxis = VPOS_X
								nestedScrollingHelper.startNestedScroll(VPOS_X, ViewCompat.TYPE_TOUCH)
							}
						}

						if (scrollAxis == VPOS_NONE) {
							// Do nothing
						} else {
							val isVertical = scrollAxis == VPOS_Y
							val previousDelta = if (isVertical) {
								previousDeltaY
							} else {
								previousDeltaX
							}
							var parentAvailable = previousDelta
							// A backward move is first absorbed by the WebView's own scroll: with
							// delta -30 and scrollY 10 the parent gets -20, and with delta -5 it
							// gets 0. Forward moves go to the parent whole.
							if (parentAvailable < 0) {
								if (-parentAvailable > if (isVertical) {
										scrollY
									} else {
										scrollX
									}
								) {
									parentAvailable += if (isVertical) {
										scrollY
									} else {
										scrollX
									}
								} else {
									parentAvailable = 0
								}
							}
							if (parentAvailable != 0) {
								offsetInWindow.fill(0)
								val parentConsumedX = 0
								val parentUnusedX = if (!isVertical) {
									parentAvailable
								} else {
									0
								}
								val parentConsumedY = 0
								val parentUnusedY = if (isVertical) {
									parentAvailable
								} else {
									0
								}
								// Reported as entirely unconsumed so the nested-scroll parent may
								// scroll by it; offsetInWindow receives how far that moved this
								// view.
								nestedScrollingHelper.dispatchNestedScroll(
									parentConsumedX,
									parentConsumedY,
									parentUnusedX,
									parentUnusedY,
									offsetInWindow,
									ViewCompat.TYPE_TOUCH
								)
								// If the parent moved the view, a copy of the event is shifted
								// back by that offset so the WebView sees coordinates matching its
								// new position; the copy is recycled after dispatch.
								if (offsetInWindow[0] != 0 || offsetInWindow[1] != 0) {
									val copy = MotionEvent.obtain(event)
									copy.offsetLocation(
										-offsetInWindow[0].toFloat(),
										-offsetInWindow[1].toFloat()
									)
									val ret = super.dispatchTouchEvent(copy)
									copy.recycle()
									return ret
								}
							}
						}
					}

					MotionEvent.ACTION_DOWN -> {
						downX = event.rawX
						downY = event.rawY
						lastX = event.rawX
						lastY = event.rawY
						scrollAxis = VPOS_NONE
						parent?.requestDisallowInterceptTouchEvent(true)
					}

					MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
						nestedScrollingHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH)
						scrollAxis = VPOS_NONE
					}

					else -> {}
				}

			} else {
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						// Stored only on down, so the move deltas below are measured from the down
						// point.
						lastX = event.x
						lastY = event.y
						parent?.requestDisallowInterceptTouchEvent(true)
					}

					MotionEvent.ACTION_MOVE -> {
						val diffX = abs(event.x - lastX)
						val diffY = abs(event.y - lastY)
						when (mNestedScrollType) {
							"all" -> {
								// Interception returns to the parent only for a move that mostly
								// follows one axis and would scroll past an edge already reached.
								// A 5 px tolerance covers the far edge: contentHeight 1000 at
								// mScale 2 with height 1800 counts as the bottom once scrollY
								// reaches 195.
								if ((scrollY <= 0f && event.y > lastY && diffY > diffX * 2) ||
									(scrollY + height + 5 >= contentHeight.toFloat() * mScale && event.y < lastY && diffY > diffX * 2) ||
									(scrollX <= 0f && event.x > lastX && diffX > diffY * 2) ||
									(scrollX + width + 5 >= mContentWidth * mScale && event.x < lastX && diffX > diffY * 2)
								) {
									parent?.requestDisallowInterceptTouchEvent(false)
								}
							}

							"horizontal" -> {
								if ((scrollX <= 0f && event.x > lastX && diffX > diffY * 2) ||
									(scrollX + width + 5 >= mContentWidth * mScale && event.x < lastX && diffX > diffY * 2)
								) {
									parent?.requestDisallowInterceptTouchEvent(false)
								}
							}

							"vertical" -> {
								if ((scrollY <= 0f && event.y > lastY && diffY > diffX * 2) ||
									(scrollY + height + 5 >= contentHeight.toFloat() * mScale && event.y < lastY && diffY > diffX * 2)
								) {
									parent?.requestDisallowInterceptTouchEvent(false)
								}
							}
						}
					}
				}

			}
		}
		return super.dispatchTouchEvent(event)
	}

	/**
	 * Records contentHeight, then injects a script that reports page height through
	 * window.__uniapp_x_.onContentHeightChange. It reports at once, again after 100 ms, and on DOM
	 * mutations or resizes when the height changed. The script returns the body scrollWidth.
	 */
	fun registerContentHeightObserver() {
		mContentHeight = contentHeight.toFloat()
		// Height is the smaller of the body and documentElement scrollHeight when both are
		// positive, otherwise the larger.
		evaluateJavascript(
			"javascript:(function() {\n" +
				"    try {\n" +
				"        function getContentHeight() {\n" +
				"            var bodyHeight = document.body.scrollHeight;\n" +
				"            var documentHeight = document.documentElement.scrollHeight;\n" +
				"            if (bodyHeight > 0 && documentHeight > 0) {\n" +
				"                return Math.min(bodyHeight, documentHeight);\n" +
				"            } else {\n" +
				"                return Math.max(bodyHeight, documentHeight);\n" +
				"            }\n" +
				"        }\n" +
				"        var currentContentHeight = getContentHeight();\n" +
				"        window.__uniapp_x_.onContentHeightChange(currentContentHeight);\n" +
				"        var lastContentHeight = currentContentHeight;\n" +
				"        function onContentHeightChange() {\n" +
				"            currentContentHeight = getContentHeight();\n" +
				"            if (currentContentHeight != lastContentHeight) {\n" +
				"                lastContentHeight = currentContentHeight;\n" +
				"                window.__uniapp_x_.onContentHeightChange(currentContentHeight);\n" +
				"            }\n" +
				"        }\n" +
				"        setTimeout(function () {\n" +
				"            onContentHeightChange();\n" +
				"        }, 100);\n" +
				"        new MutationObserver(function () {\n" +
				"            onContentHeightChange();\n" +
				"        }).observe(document.documentElement, {\n" +
				"            subtree: true,\n" +
				"            childList: true,\n" +
				"            attributes: true\n" +
				"        });\n" +
				"        window.addEventListener('resize', function () {\n" +
				"            onContentHeightChange();\n" +
				"        });\n" +
				"        return document.body.scrollWidth;\n" +
				"    } catch (err) {\n" +
				"        console.log(JSON.stringify(err));\n" +
				"    }\n" +
				"})();", ValueCallback { value ->
				if (value == "null") {
					// The result arrives as JSON text; "null" comes back when the script threw and
					// returned nothing, leaving mContentWidth unchanged.
					return@ValueCallback

				}
				mContentWidth = value!!.toFloat()
			})
	}
}
