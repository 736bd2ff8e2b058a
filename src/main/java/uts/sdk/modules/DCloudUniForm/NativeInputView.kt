/*
 * Wraps a native Android EditText as a single-line input for a UniNativeViewElement. Property
 * updates become EditText settings, and EditText callbacks become input, focus, blur, change,
 * confirm and keyboardheightchange events on the element. On construction the view registers
 * itself weakly with the nearest UniInputElement ancestor and binds the EditText. It then applies
 * all initial properties inside one update batch, so typeface and height refreshes run once at the
 * end. Keyboard height comes from UniAndroidKeyboardManager through
 * onKeyboardHeightChangedFromManager, and while focused the view passes it to
 * UniAndroidAdjustPositionHelper. Selection, focus and scroll corrections are posted to the
 * EditText and coalesced by flags or a revision counter; destroy() detaches everything and nulls
 * editText.
 */
package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.minus
import io.dcloud.uts.times
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.toString
import io.dcloud.uts.parseFloat
import io.dcloud.uts.isNaN
import io.dcloud.uts.numberEquals
import io.dcloud.uts.substring
import io.dcloud.uts.indexOf
import io.dcloud.uts.toUpperCase

import java.lang.ref.WeakReference

/**
 * The nullable style strings are kept only for applyInitialTextStyleBeforeBind. The remaining
 * initial values go straight to applyInitialInputProps, and Any-typed flags are read through
 * toBoolean.
 */
open class NativeInputView(
	private val element : UniNativeViewElement,
	private val initialFontSize : String?,
	private val initialColor : String?,
	private val initialLetterSpacing : String?,
	private val initialFontWeight : String?,
	private val initialFontStyle : String?,
	private val initialFontFamily : String?,
	private val initialTextAlign : String?,
	private val initialDirection : String?,
	initialValue : String,
	initialType : String,
	initialDisabled : Any,
	initialSelectionStart : Number,
	initialSelectionEnd : Number,
	initialAutoFocus : Any,
	initialFocus : Any,
	initialCursor : Number,
	initialConfirmType : String,
	initialConfirmHold : Any,
	initialAdjustPosition : Any,
	initialHoldKeyboard : Any,
	initialPassword : Any,
	initialMaxLength : Number,
	initialCursorColor : String,
	initialCursorSpacing : Number,
) : UniAndroidKeyboardClient {
	/**
	 * Null until bindView finds an Activity, and null again after destroy. Every method that
	 * touches the EditText returns early while it is null.
	 */
	private var editText : EditText? = null
	/**
	 * The root view the keyboard manager observes. Its height is the native height that
	 * resolveNativeWindowHeight pairs with the page's logical height for px conversion.
	 */
	private var rootView : View? = null
	private var keyboardManager : UniAndroidKeyboardManager? = null
	/**
	 * A negative value means no limit; both the input filter and the text watcher read it.
	 */
	private var maxLength : Number = -1
	private var holdKeyboard : Boolean = false
	private var confirmHold : Boolean = false
	private var isFocusing : Boolean = false
	/**
	 * The text captured on focus gain; it is compared with the text at blur to decide whether a
	 * change event fires.
	 */
	private var beginEditValue : String = ""
	private var adjustPosition : Boolean = true
	/**
	 * The last keyboard height received from the manager; 0 means no keyboard is shown.
	 */
	private var keyboardHeight : Number = 0
	private var cursorSpacing : Number = 0
	private var isPassword : Boolean = false
	/**
	 * Selection sentinels: -1 means unset for both ends. For pendingCursorPosition, -2 means unset
	 * and -1 means "move to end".
	 */
	private var pendingSelectionStart : Number = -1
	private var pendingSelectionEnd : Number = -1
	private var pendingCursorPosition : Number = -2
	private var currentType : String = "text"
	/**
	 * True while an applySelectionRequest is already posted, so several updates in one turn share
	 * one apply.
	 */
	private var pendingSelectionApply : Boolean = false
	/**
	 * A flag, not a counter: a single endUpdateBatch ends the batch whatever number of
	 * beginUpdateBatch calls came before.
	 */
	private var isBatchUpdating : Boolean = false
	private var pendingBatchHeightRefresh : Boolean = false
	private var pendingBatchTypefaceApply : Boolean = false
	private var fontFamilyStyleValue : String? = null
	private var fontWeightStyleValue : String? = null
	private var fontStyleStyleValue : String? = null
	private var textAlignValue : String? = null
	/**
	 * Only ever "ltr" or "rtl"; updateDirection maps any other value to "ltr".
	 */
	private var directionValue : String = "ltr"
	private var destroyed : Boolean = false
	/**
	 * Set when focus is gained before a keyboard height is known. The focus event is then sent
	 * either by the manager callback or by the 180 ms fallback, whichever comes first.
	 */
	private var pendingFocusDispatch : Boolean = false
	private var defaultCursorColor : String = "#3393E2"
	private var cursorColorValue : String = ""
	private var cursorDrawable : GradientDrawable? = null
	/**
	 * The view returned by blurAndroidEditor, passed back on the next blur and removed in destroy.
	 */
	private var blurFocusSink : View? = null
	/**
	 * Incremented by each showKeyboard call and by every forced blur. A posted focus request runs
	 * only if the revision it captured is still current.
	 */
	private var focusRequestRevision : Number = 0
	private var adjustPositionHelper: UniAndroidAdjustPositionHelper? = null
	/**
	 * The first-frame guard blocks at most 3 draws.
	 */
	private var firstFramePreDrawBlockCount : Number = 0
	/**
	 * Stays -1 until the measure callback runs; the first-frame guard then falls back to the
	 * single-line height.
	 */
	private var lastMeasuredInputHeight : Number = -1

	init {
		/**
		 * 把当前输入视图以弱引用登记到最近的 input 父元素上，
		 * 避免 input 销毁后继续被当前视图对象持有。
		 */
		var parentElement: UniElement? = this.element.parentElement
		// Stops at the first UniInputElement ancestor. If there is none, nothing is registered,
		// and destroy finds nothing to clear.
		while(parentElement != null) {
			if (parentElement is UniInputElement) {
				parentElement.setInputView(WeakReference<NativeInputView>(this))
				break
			}
			parentElement = parentElement.parentElement
		}

		/**
		 * 键盘弹起时的位移交给统一的 adjust-position helper 处理。
		 */
		this.adjustPositionHelper = UniAndroidAdjustPositionHelper(this.element) { height : Number ->
			Math.max(0, height)
		}
		this.adjustPositionHelper!!.setAllowRootTranslateAfterParentScroll(true)
		// bindView must run before applyInitialInputProps, because almost every update returns
		// early without an EditText. If there is no Activity, only cached values such as
		// maxLength, cursorSpacing and confirmHold take effect.
		this.bindView()
		this.applyInitialInputProps(
			initialValue,
			initialType,
			initialDisabled,
			initialSelectionStart,
			initialSelectionEnd,
			initialAutoFocus,
			initialFocus,
			initialCursor,
			initialConfirmType,
			initialConfirmHold,
			initialAdjustPosition,
			initialHoldKeyboard,
			initialPassword,
			initialMaxLength,
			initialCursorColor,
			initialCursorSpacing
		)
	}

	private fun applyInitialInputProps(
		initialValue : String,
		initialType : String,
		initialDisabled : Any,
		initialSelectionStart : Number,
		initialSelectionEnd : Number,
		initialAutoFocus : Any,
		initialFocus : Any,
		initialCursor : Number,
		initialConfirmType : String,
		initialConfirmHold : Any,
		initialAdjustPosition : Any,
		initialHoldKeyboard : Any,
		initialPassword : Any,
		initialMaxLength : Number,
		initialCursorColor : String,
		initialCursorSpacing : Number,
	) {
		/**
		 * 首次进入时整轮 input 属性统一进入批量更新状态，
		 * 字体与高度刷新延后到批量结束时合并执行。
		 */
		this.beginUpdateBatch()
		// Value comes before the selection updates, which are posted anyway. As a result they run
		// after the whole batch and clamp against the final text.
		this.updateValue(initialValue)
		this.updateType(initialType)
		this.updateDisabled(initialDisabled)
		this.updateSelectionStart(initialSelectionStart)
		this.updateSelectionEnd(initialSelectionEnd)
		this.updateAutoFocus(initialAutoFocus)
		this.updateFocus(initialFocus)
		this.updateCursor(initialCursor)
		this.updateConfirmType(initialConfirmType)
		this.updateConfirmHold(initialConfirmHold)
		this.updateAdjustPosition(initialAdjustPosition)
		this.updateHoldKeyboard(initialHoldKeyboard)
		// Password must follow type: updatePassword(false) re-runs updateType with currentType, so
		// that type has to be set already.
		this.updatePassword(initialPassword)
		this.updateMaxLength(initialMaxLength)
		this.updateCursorColor(initialCursorColor)
		this.updateCursorSpacing(initialCursorSpacing)
		// If a typeface change is pending, applyTypeface runs here and its height refresh covers
		// any pending measure. Otherwise a pending height refresh alone invalidates the measure
		// once.
		this.endUpdateBatch()
	}

	/**
	 * The hasInputMeasureCallback guard installs the callback only once. Width passes through
	 * unchanged; height comes from resolveMeasuredInputHeight and is cached for the first-frame
	 * guard.
	 */
	private fun ensureInputMeasureCallback() {
		if (this.hasInputMeasureCallback) {
			return
		}
		this.hasInputMeasureCallback = true
		this.element.setMeasureCallback({ res ->
			this.lastMeasuredInputHeight = this.resolveMeasuredInputHeight(res)
			UniLayoutSize(res.width, this.lastMeasuredInputHeight.toFloat())
		})
	}

	private fun trace(message : String) {
		// A "native " prefix marks these lines in the shared adjust-position log.
		logAndroidInputAdjust("native " + message)
	}

	/**
	 * Walks every ancestor and compares upper-cased tag names. A substring match counts, so a tag
	 * such as "uni-list-view" returns true.
	 */
	private fun isInsideListView() : Boolean {
		var parent = this.element.parentElement
		while (parent != null) {
			var tagName = parent.tagName.toUpperCase()
			if (
				tagName == "LIST-VIEW" ||
				tagName == "LISTVIEW" ||
				tagName.indexOf("LIST-VIEW") >= 0 ||
				tagName.indexOf("LISTVIEW") >= 0
			) {
				return true
			}
			parent = parent.parentElement
		}
		return false
	}

	override fun getKeyboardLogicalWindowHeight() : Number {
		// The page's logical height; paired with the native window height it drives every
		// logical-to-native px conversion in this view.
		return this.element.uniPage.getHeight()
	}

	override fun onKeyboardHeightChangedFromManager(
		height : Number,
		duration : Number,
	) {
		/**
		 * manager 分发键盘高度变化：
		 * 1. 若 focus 事件还在等待键盘高度，这里补发 focus；
		 * 2. 派发 keyboardheightchange；
		 * 3. 键盘收起时复原位移，弹起且聚焦时按 adjustPosition 调整位置。
		 */
		this.keyboardHeight = height
		// A focus event deferred by dispatchFocusWhenReady is completed here, with the now-known
		// height, before keyboardheightchange is sent.
		if (this.pendingFocusDispatch && height > 0) {
			this.pendingFocusDispatch = false
			dispatchFocus(height, this.editText?.getText()?.toString(10) ?: "")
		}
		this.dispatchKeyboardHeightChange(height, duration)

		// A height of 0 or less means the keyboard closed. The session position is reset whether
		// or not this input is focused, and no adjustment follows.
		if (height <= 0) {
			if (this.adjustPositionHelper != null) {
				this.adjustPositionHelper!!.resetSessionPosition()
				return
			}
			return
		}

		// Adjustment needs both a focused input and adjustPosition; otherwise only the events
		// above are sent.
		if (this.adjustPosition && this.isFocusing) {
			this.trace("keyboardManager invokingAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
			if (this.adjustPositionHelper != null) {
				this.adjustPositionHelper!!.adjustForKeyboardHeight(height, this.cursorSpacing)
			}
			this.trace("keyboardManager invokedAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
		}
	}

	/**
	 * Prefers the observed root's height. Without a root it uses the Activity's decor view, and
	 * returns 0 when there is no Activity.
	 */
	private fun resolveNativeWindowHeight() : Number {
		if (this.rootView != null) {
			return this.rootView!!.height
		}

		var activity = this.element.getAndroidActivity()
		if (activity == null) {
			return 0
		}

		var decorView = activity.getWindow().getDecorView()
		return decorView.height
	}

	private fun bindView() {
		/**
		 * 创建原生 EditText，设置默认样式与监听，再绑定到元素上。
		 */
		var activity = this.element.getAndroidActivity()
		// Without an Activity no EditText is created, and the whole view stays inert.
		if (activity == null) {
			return
		}

		this.editText = EditText(activity)
		this.editText!!.setBackgroundColor(Color.TRANSPARENT)
		// 绑定前先挂上显式的光标 drawable，使用默认光标色
		this.cursorDrawable = createAndroidCursorDrawable(this.editText!!, Color.parseColor(this.defaultCursorColor))
		applyAndroidCursorDrawable(this.editText!!, this.cursorDrawable!!, Color.parseColor(this.defaultCursorColor))
		this.editText!!.setTextColor(Color.BLACK)
		this.editText!!.setGravity(Gravity.CENTER_VERTICAL)
		this.editText!!.setPadding(0, 0, 0, 0)
		this.editText!!.setIncludeFontPadding(false)
		this.editText!!.setMaxLines(1)
		this.syncInputSingleLineState()
		/**
		 * 绑定到原生视图树前，先把创建时已知的文字样式同步到 EditText。
		 */
		this.applyInitialTextStyleBeforeBind()
		this.ensureInputMeasureCallback()
		this.addTextWatcher()
		this.setTouchListener()
		this.setInputScrollListener()
		this.setFocusChangeListener()
		this.setEditorActionListener()
		// Listeners are attached before the EditText is handed to the element, so early focus and
		// text events are already observed.
		this.element.bindAndroidView(this.editText!!)
		this.installFirstFrameHeightGuard()
		// Acquires the keyboard manager and seeds keyboardHeight from it.
		this.ensureKeyboardLayoutObserver()
	}

	/**
	 * The listener removes itself once heights match or after 3 blocked draws. With a measured
	 * height of 48 and an EditText of 30, the draw is cancelled and the count becomes 1. The draw
	 * proceeds once the layout reaches 48, or once the count reaches 3.
	 */
	private fun installFirstFrameHeightGuard() {
		/**
		 * 首次绘制前检查 EditText 高度是否已经达到测量高度，
		 * 未达到时最多拦截 3 次绘制并请求重新测量。
		 */
		val editText = this.editText
		if (editText == null) {
			return
		}

		var self = this
		editText.getViewTreeObserver()?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
			override fun onPreDraw() : Boolean {
				// 优先使用最近一次测量高度，否则使用单行文本高度
				var nativeHeight : Number = if (self.lastMeasuredInputHeight > 0) {
					self.lastMeasuredInputHeight
				} else {
					self.resolveInputSingleLineNativeHeight()
				}
				var editTextHeight = editText.height
				// 父视图高度更小（或自身高度无效）时以父视图高度为准
				var parent = editText.getParent()
				if (parent is View) {
					var parentHeight = parent.height
					// Example: an EditText of 40 inside a parent of 30 compares 30; an EditText of
					// 0 takes the parent's height.
					if (editTextHeight <= 0 || parentHeight < editTextHeight) {
						editTextHeight = parentHeight
					}
				}
				if (nativeHeight > 0 && editTextHeight < nativeHeight && self.firstFramePreDrawBlockCount < 3) {
					self.firstFramePreDrawBlockCount++
					// 拦截本次绘制并主动请求下一轮测量与绘制
					self.invalidateInputMeasure()
					return false
				}
				// Removing the listener here keeps the guard limited to the first frame(s).
				editText.getViewTreeObserver()?.removeOnPreDrawListener(this)
				return true
			}
		})
	}

	private fun applyInitialTextStyleBeforeBind() {
		if (this.editText == null) {
			return
		}
		/**
		 * 创建 EditText 时同步：字号、颜色、字距、字重、字体样式、字体、对齐、文字方向。
		 */
		this.updateFontSize(this.initialFontSize)
		this.updateColor(this.initialColor)
		this.updateLetterSpacing(this.initialLetterSpacing)
		// The three typeface fields are assigned directly and applied once by applyTypeface, not
		// by three updateFont* calls. No batch is active yet, so it runs immediately.
		this.fontWeightStyleValue = initialFontWeight
		this.fontStyleStyleValue = initialFontStyle
		this.fontFamilyStyleValue = initialFontFamily
		this.applyTypeface()
		// Alignment comes before direction; both end in applyInputTextDirection, and the second
		// call sees both values.
		this.updateTextAlign(initialTextAlign)
		this.updateDirection(initialDirection)
	}

	private fun setTouchListener() {
		/**
		 * 记录输入框自身的触摸时间，供页面触摸结束时判断是否点在当前输入框内。
		 */
		if (this.editText == null) {
			return
		}

		this.editText!!.setOnTouchListener({ _view : View, event : MotionEvent ->
			var action = event.actionMasked
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Records down, up and cancel on the EditText so handlePageTouchEndFocus can tell
				// that the touch was inside this input.
				UniAndroidEditorTouchCache.recordNativeTouch(this.element)
			}
			// 不消费事件，保留 EditText 默认的触摸处理
			false
		});
	}

	private fun setInputScrollListener() {
		if (this.editText != null) {
			// Pins vertical scroll to the computed value so a single-line input cannot be dragged
			// vertically. The equality check ends the loop, since setScrollY fires this listener
			// again.
			this.editText!!.setOnScrollChangeListener({ _view : View, scrollX : Int, scrollY : Int, oldScrollX : Int, oldScrollY : Int ->
				if (_view !is EditText) {
					return@setOnScrollChangeListener
				}
				var maxScrollY = this.resolveInputVerticalScrollY(_view)
				if (scrollY == maxScrollY) {
					return@setOnScrollChangeListener
				}
				_view.setScrollY(maxScrollY)
			})
		}
	}

	/**
	 * Returns how far the single laid-out line exceeds the content box. A layout of 60 in a
	 * content height of 40 gives 20; a layout of 30 gives 0.
	 */
	private fun resolveInputVerticalScrollY(editText : EditText) : Int {
		var layout = editText.getLayout()
		if (layout == null) {
			return 0
		}

		var contentHeight = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom()
		if (contentHeight <= 0) {
			return 0
		}

		return Math.max(0, layout.getHeight() - contentHeight).toInt()
	}

	private fun syncInputSingleLineState() {
		/**
		 * 统一维持单行输入状态：
		 * 1. 始终单行并允许横向滚动；
		 * 2. 同步密码显示方式；
		 * 3. 保留原有选区并同步文本横向滚动。
		 */
		if (this.editText == null) {
			return
		}

		// The selection is read before the line mode and transformation change and restored
		// afterwards, because those calls can move it.
		var selectionStart = this.editText!!.getSelectionStart()
		var selectionEnd = this.editText!!.getSelectionEnd()
		this.editText!!.setSingleLine(true)
		this.editText!!.setMaxLines(1)
		this.editText!!.setHorizontallyScrolling(true)
		this.applyPasswordTransformationIfNeeded()
		if (selectionStart >= 0 && selectionEnd >= 0) {
			var selectionLength = (this.editText!!.getText()?.length ?: 0)
			// Restored positions are clamped to the text: a selection of 8 on a 5-character text
			// becomes 5.
			var nextSelectionStart = Math.min(Math.max(0, selectionStart), selectionLength).toInt()
			var nextSelectionEnd = Math.min(Math.max(0, selectionEnd), selectionLength).toInt()
			this.editText!!.setSelection(nextSelectionStart, nextSelectionEnd)
		}
		this.syncInputTextScrollIfNeeded()
	}

	private fun isPasswordInputMode() : Boolean {
		// Either the password flag or a password-like type enables masking.
		return this.isPassword || this.currentType == "password" || this.currentType == "safe-password"
	}

	private fun applyPasswordTransformationIfNeeded() {
		/**
		 * 密码输入态使用 PasswordTransformationMethod，
		 * 其他类型切回 HideReturnsTransformationMethod。
		 */
		if (this.editText == null) {
			return
		}

		if (this.isPasswordInputMode()) {
			this.editText!!.setTransformationMethod(PasswordTransformationMethod.getInstance())
			return
		}

		this.editText!!.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
	}

	private fun shouldSyncInputTextScroll() : Boolean {
		/**
		 * `center / right` 对齐时由当前视图显式校正 scrollX。
		 */
		return this.textAlignValue == "center" || this.textAlignValue == "right"
	}

	private fun syncInputTextScrollIfNeeded() {
		/**
		 * rtl 不处理；`center/right` 异步校正文本视口，其余情况只保证光标可见。
		 */
		if (this.directionValue == "rtl") {
			return
		}

		if (this.shouldSyncInputTextScroll()) {
			this.scheduleInputTextScrollSync()
			return
		}

		this.syncLeftInputCursorScroll()
	}

	/**
	 * Example: visible width 100, scrollX 0, cursor at 130 gives a target of 30; with a line width
	 * of 150 the maximum is 50, so it scrolls to 30. A cursor at 20 with scrollX 30 gives a target
	 * of 20.
	 */
	private fun syncLeftInputCursorScroll() {
		/**
		 * 左对齐时只在光标越出可视区域时滚动，使光标保持可见，
		 * 并把 scrollX 限制在 [0, 文本宽度 - 可视宽度] 内。
		 */
		if (this.destroyed || this.editText == null || this.resolveInputHorizontalGravity() != Gravity.LEFT) {
			return
		}

		var layout = this.editText!!.getLayout()
		if (layout == null) {
			return
		}

		var visibleWidth = this.editText!!.getWidth() - this.editText!!.getCompoundPaddingLeft() - this.editText!!.getCompoundPaddingRight()
		if (visibleWidth <= 0) {
			return
		}

		var textLength = (this.editText!!.getText()?.length ?: 0)
		var selection = this.editText!!.getSelectionEnd()
		// Falls back from selection end to start, then to the text end, when there is no
		// selection.
		if (selection < 0) {
			selection = this.editText!!.getSelectionStart()
		}
		if (selection < 0) {
			selection = textLength
		}
		var safeSelection = Math.min(Math.max(0, selection), textLength).toInt()
		// The right edge of the cursor's line, which is the whole text in single-line mode.
		var textWidth = Math.ceil(layout.getLineRight(layout.getLineForOffset(safeSelection)))
		var cursorPrimary = layout.getPrimaryHorizontal(safeSelection)
		var targetScrollX : Number = this.editText!!.getScrollX()
		if ((cursorPrimary - targetScrollX) > visibleWidth) {
			targetScrollX = cursorPrimary - visibleWidth
		} else if (cursorPrimary < this.editText!!.getScrollX()) {
			targetScrollX = cursorPrimary
		}
		var maxScrollX = Math.max(0, textWidth - visibleWidth)
		var clampedScrollX = Math.min(Math.max(0, targetScrollX), maxScrollX).toInt()
		if (clampedScrollX != this.editText!!.getScrollX()) {
			this.editText!!.scrollTo(clampedScrollX, 0)
		}
	}

	/**
	 * pendingInputTextScroll lets only one correction be queued. Posting lets it run after layout
	 * has taken the new text, gravity or size.
	 */
	private fun scheduleInputTextScrollSync() {
		var editText = this.editText
		if (editText == null || this.pendingInputTextScroll) {
			return
		}

		this.pendingInputTextScroll = true
		var self = this
		editText.post({
			self.pendingInputTextScroll = false
			self.applyInputTextScroll()
		})
	}

	/**
	 * Example, content width 200 and text from 0 to 120: center gives 0 - (80 / 2) = -40, and
	 * right gives 120 - 200 = -80. Both are negative scrolls that shift the text into place.
	 */
	private fun applyInputTextScroll() {
		if (this.destroyed || this.editText == null || this.directionValue == "rtl" || !this.shouldSyncInputTextScroll()) {
			return
		}

		var layout = this.editText!!.getLayout()
		if (layout == null) {
			return
		}

		var textLength = (this.editText!!.getText()?.length ?: 0)
		var contentSelection = this.editText!!.getSelectionStart()
		if (contentSelection < 0) {
			contentSelection = textLength
		}
		var safeSelection = Math.min(Math.max(0, contentSelection), textLength).toInt()
		var line = layout.getLineForOffset(safeSelection)
		var lineLeft = layout.getLineLeft(line)
		var lineRight = layout.getLineRight(line)
		var textStart = Math.floor(lineLeft)
		var textEnd = Math.ceil(lineRight)
		var textWidth = textEnd - textStart
		var contentWidth = this.editText!!.getWidth() - this.editText!!.getCompoundPaddingLeft() - this.editText!!.getCompoundPaddingRight()
		if (contentWidth <= 0) {
			return
		}

		var currentScroll = this.editText!!.getScrollX()
		var targetScroll : Number = textStart
		var alignGravity = this.editText!!.getGravity() and Gravity.HORIZONTAL_GRAVITY_MASK
		if (textWidth <= contentWidth) {
			if (alignGravity == Gravity.CENTER_HORIZONTAL) {
				targetScroll = textStart - ((contentWidth - textWidth) / 2.0)
			} else if (alignGravity == Gravity.RIGHT) {
				targetScroll = textEnd - contentWidth
			}
		} else {
			// 文本超出可视宽度时，让光标保持在右侧可见，且不超过文本末端
			var selectionX = layout.getPrimaryHorizontal(safeSelection)
			var maxScroll = textEnd - contentWidth
			var targetEdgeScroll : Number = selectionX - contentWidth + 4
			// When the edge target falls before the text start, the target stays at textStart.
			if (targetEdgeScroll >= textStart) {
				targetScroll = if (targetEdgeScroll > maxScroll) {
					maxScroll
				} else {
					targetEdgeScroll
				}
			}
		}

		// Truncated to Int with no further clamping, so the negative offsets for center and right
		// alignment are kept.
		var clampedScroll = targetScroll.toInt()

		if (clampedScroll != this.editText!!.getScrollX()) {
			this.editText!!.scrollTo(clampedScroll, 0)
		}
	}

	/**
	 * Only afterTextChanged does any work; the other two callbacks are empty.
	 */
	private fun addTextWatcher() {
		/**
		 * 文本变化后调用 dispatchInput() 派发 input 事件。
		 */
		if (this.editText == null) {
			return
		}

		var self = this
		this.editText!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s : CharSequence, start : Int, count : Int, after : Int) {
			}

			override fun onTextChanged(s : CharSequence, start : Int, before : Int, count : Int) {
			}

			override fun afterTextChanged(s : Editable) {
				var value = s.toString(10)
				// 超出 maxLength 时截断文本，不派发本次 input
				if (self.maxLength >= 0 && value.length > self.maxLength) {
					var truncated = value.substring(0, self.maxLength)
					self.editText?.setText(truncated)
					self.editText?.setSelection(truncated.length)
					return
				}
				// The cursor reported with input is the selection start after the edit.
				var cursor = self.editText?.getSelectionStart() ?: 0
				self.syncInputTextScrollIfNeeded()
				self.dispatchInput(value, cursor)
			}
		} as TextWatcher)
	}

	private fun setFocusChangeListener() {
		/**
		 * - hasFocus=true：登记为 manager 的焦点客户端，准备位移并派发 focus
		 * - hasFocus=false：通知 manager，复原位移并派发 blur / change
		 */
		if (this.editText == null) {
			return
		}

		var self = this
		this.editText!!.setOnFocusChangeListener({ _v : View, hasFocus : Boolean ->
			if (self.destroyed || self.editText == null) {
				return@setOnFocusChangeListener
			}

			// On focus gain the order is: take the manager's height, prepare the helper, reveal
			// the input, send focus (possibly deferred), then adjust only if a height is known.
			// Otherwise the adjustment waits for onKeyboardHeightChangedFromManager.
			if (hasFocus) {
				self.isFocusing = true
				self.applyCursorColorIfNeeded()
				self.beginEditValue = self.editText?.getText()?.toString(10) ?: ""
				self.trace("focus hasFocus=true keyboardHeight=" + self.keyboardHeight.toString(10) + " adjustPosition=" + self.adjustPosition.toString() + " cursorSpacing=" + self.cursorSpacing.toString(10))
				// 焦点进入时再确认一次 rootView 键盘监听
				self.ensureKeyboardLayoutObserver()
				if (self.keyboardManager != null) {
					self.keyboardManager!!.setFocusedClient(self)
				}
				// 优先使用 manager 持有的键盘高度
				self.keyboardHeight = self.keyboardManager?.getKeyboardHeight() ?: self.keyboardHeight

				if (self.adjustPositionHelper != null) {
					self.adjustPositionHelper!!.prepareForEditing()
				}

				// Inputs inside a list view are not scrolled into view here.
				if (!self.isInsideListView()) {
					self.revealFocusedInput()
				}
				self.dispatchFocusWhenReady()
				// 只有已经拿到有效键盘高度时才调整位置
				if (self.keyboardHeight > 0 && self.adjustPosition) {
					self.trace("focus invokingAdjust keyboardHeight=" + self.keyboardHeight.toString(10) + " cursorSpacing=" + self.cursorSpacing.toString(10))
					if (self.adjustPositionHelper != null) {
						self.adjustPositionHelper!!.adjustForKeyboardHeight(self.keyboardHeight, self.cursorSpacing)
					}
					self.trace("focus invokedAdjust keyboardHeight=" + self.keyboardHeight.toString(10) + " cursorSpacing=" + self.cursorSpacing.toString(10))
				}
			} else {
				self.isFocusing = false
				// Cancels a deferred focus event so it cannot arrive after blur.
				self.pendingFocusDispatch = false
				var value = self.editText?.getText()?.toString(10) ?: ""
				var cursor = self.editText?.getSelectionStart() ?: 0
				self.trace("focus hasFocus=false keyboardHeight=" + self.keyboardHeight.toString(10) + " adjustPosition=" + self.adjustPosition.toString() + " cursorSpacing=" + self.cursorSpacing.toString(10) + " cursor=" + cursor)
				if (self.keyboardManager != null) {
					// The manager is told before the position reset and the events.
					self.keyboardManager!!.notifyBlur(self)
				}
				if (self.adjustPositionHelper != null) {
					self.adjustPositionHelper!!.resetElementPosition()
				}
				self.dispatchBlur(value, cursor)
				// Example: "ab" at focus and "abc" at blur sends blur, then change("abc");
				// unchanged text sends blur only.
				if (self.beginEditValue != value) {
					self.dispatchChange(value)
				}
				self.beginEditValue = ""
			}
		})
	}

	private fun setEditorActionListener() {
		/**
		 * 处理软键盘确认按钮，派发 confirm 事件。
		 */
		if (this.editText == null) {
			return
		}

		var self = this
		// Only these five actions send confirm and consume the action. Any other action returns
		// false and keeps EditText's default handling.
		this.editText!!.setOnEditorActionListener({ _v : TextView, actionId : Int, _event : KeyEvent? ->
			if (actionId == EditorInfo.IME_ACTION_SEND ||
			actionId == EditorInfo.IME_ACTION_SEARCH ||
			actionId == EditorInfo.IME_ACTION_GO ||
			actionId == EditorInfo.IME_ACTION_DONE ||
			actionId == EditorInfo.IME_ACTION_NEXT) {
				var value = self.editText?.getText()?.toString(10) ?: ""
				self.dispatchConfirm(value)
				// With confirmHold true, focus and keyboard stay; otherwise hideKeyboard clears
				// focus, which also sends blur.
				if (!self.confirmHold) {
					self.hideKeyboard()
				}
				return@setOnEditorActionListener true
			}
			false
		})
	}

	private fun hideKeyboard() {
		/**
		 * 延迟清除焦点并收起软键盘。
		 */
		if (this.editText == null) {
			return
		}

		var activity = this.element.getAndroidActivity()
		if (activity == null) {
			return
		}

		// The manager is fetched now, but focus is cleared and the keyboard hidden 16 ms later
		// from a posted runnable.
		var imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val editText = this.editText
		if (editText != null) {
			editText.postDelayed(object : Runnable {
				override fun run() {
					// Clearing focus fires the focus listener, so blur and change are sent from
					// there.
					editText.clearFocus()
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0)
				}
			}, 16)
		}
	}

	private fun showKeyboard() {
		/**
		 * 延迟请求焦点并唤起软键盘；
		 * 通过递增 `focusRequestRevision`，只让最后一次请求生效。
		 */
		if (this.editText == null) {
			return
		}

		var activity = this.element.getAndroidActivity()
		if (activity == null) {
			return
		}

		var imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		if (this.editText != null) {
			// Example: two calls in a row capture revisions 1 and 2; when the first runnable runs
			// it sees 2, not 1, and does nothing. Forced blurs also bump the revision to cancel a
			// pending request.
			var requestRevision = this.focusRequestRevision + 1
			this.focusRequestRevision = requestRevision
			var self = this
			this.editText!!.postDelayed({
				var view = self.editText
				if (self.destroyed || view == null || !numberEquals(requestRevision, self.focusRequestRevision)) {
					return@postDelayed
				}

				view.requestFocus()
				if (!self.isInsideListView()) {
					self.revealFocusedInput()
				}
				// With type "none", focus is still requested but the soft keyboard is not asked
				// for.
				if (!self.destroyed && self.currentType != "none") {
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
				}
			}, 50)
		}
	}

	private fun dispatchFocusWhenReady() {
		/**
		 * 已有键盘高度（或 type=none）时立即派发 focus；
		 * 否则等待键盘高度回调，最多延迟 180ms 后补发。
		 */
		if (this.destroyed || this.editText == null || !this.isFocusing) {
			return
		}

		// Type "none" never raises a keyboard, so waiting for a height would be pointless; the
		// event then carries the current height, which may be 0.
		if (this.currentType == "none" || this.keyboardHeight > 0) {
			this.pendingFocusDispatch = false
			dispatchFocus(this.keyboardHeight, this.editText?.getText()?.toString(10) ?: "")
			return
		}

		this.pendingFocusDispatch = true
		var self = this
		// The fallback sends focus with whatever height is known after 180 ms, possibly 0. The
		// flag check stops it if the manager callback already sent focus.
		this.editText?.postDelayed({
			var view = self.editText
			if (self.destroyed || view == null || !self.pendingFocusDispatch || !self.isFocusing) {
				return@postDelayed
			}
			self.pendingFocusDispatch = false
			dispatchFocus(self.keyboardHeight, view.getText()?.toString(10) ?: "")
		}, 180)
	}

	private fun ensureKeyboardLayoutObserver() {
		var view = this.resolveKeyboardObserverRootView()
		if (view == null) {
			this.trace("ensureKeyboardLayoutObserver skip reason=noRootView")
			return
		}
		// Nothing changes while the manager already observes this root. For a new root, a manager
		// is acquired and the cached height reseeded.
		if (this.keyboardManager != null && this.keyboardManager!!.isObservingRootView(view)) {
			return
		}
		this.rootView = view
		this.keyboardManager = UniAndroidKeyboardManager.acquire(view, this)
		this.keyboardHeight = this.keyboardManager!!.getKeyboardHeight()
		this.trace("ensureKeyboardLayoutObserver attached rootHeight=" + view.height.toString(10))
	}

	private fun resolveKeyboardObserverRootView() : View? {
		/**
		 * 优先使用 Activity 的 decorView，没有 Activity 时退回 EditText 的根视图。
		 */
		var activity = this.element.getAndroidActivity()
		if (activity != null) {
			var decor = activity.getWindow().getDecorView()
			this.trace("resolveKeyboardObserverRootView source=decor height=" + decor.height.toString(10))
			return decor
		}

		var view = this.editText
		if (view == null) {
			return null
		}
		var root = view.getRootView()
		if (root != null) {
			this.trace("resolveKeyboardObserverRootView source=editTextRoot height=" + root.height.toString(10))
		}
		return root
	}

	/**
	 * Grows the EditText's drawing rect so that the visible part of an enclosing element is
	 * brought on screen too.
	 */
	private fun revealFocusedInput() {
		/**
		 * 使用 requestRectangleOnScreen 把输入框区域拉回可见范围。
		 */
		if (this.editText == null) {
			return
		}

		var editRect = Rect()
		this.editText!!.getDrawingRect(editRect)
		var elementRect = this.element.getBoundingClientRect()
		var visualRect = this.resolveInputVisualRect(elementRect)
		var nativeHeight = this.resolveNativeWindowHeight()
		var logicalHeight = this.getKeyboardLogicalWindowHeight()
		/**
		 * 可视区域超出元素 rect 时，把 drawing rect 按超出部分向上 / 向下扩展。
		 */
		var topInset = elementRect.y.minus(visualRect.y)
		var bottomInset = visualRect.y.plus(visualRect.height).minus(elementRect.y.plus(elementRect.height))
		if (topInset > 0) {
			editRect.top = editRect.top - Math.ceil(convertAndroidLogicalToNativePx(topInset, nativeHeight, logicalHeight)).toInt()
		}
		if (bottomInset > 0) {
			editRect.bottom = editRect.bottom + Math.ceil(convertAndroidLogicalToNativePx(bottomInset, nativeHeight, logicalHeight)).toInt()
		}
		this.editText!!.requestRectangleOnScreen(editRect, true)
	}

	/**
	 * The walk stops before any scrollable ancestor. It returns the first ancestor that starts
	 * above, ends below or is taller than the element, and otherwise the element's own rect.
	 */
	private fun resolveInputVisualRect(elementRect : DOMRect) : DOMRect {
		var parent = this.element.parentElement
		/**
		 * 向上查找到可滚动容器为止，返回第一个比元素更大的父元素 rect，
		 * 找不到时使用元素自身 rect。
		 */
		while (parent != null && !isScrollAbleTagName(parent.tagName)) {
			var parentRect = parent.getBoundingClientRect()
			var parentBottom = parentRect.y.plus(parentRect.height)
			var elementBottom = elementRect.y.plus(elementRect.height)
			if (
				parentRect.y < elementRect.y ||
				parentBottom > elementBottom ||
				parentRect.height > elementRect.height
			) {
				return parentRect
			}
			parent = parent.parentElement
		}
		return elementRect
	}

	/**
	 * 返回当前输入框文本。
	 */
	open fun getValue() : String {
		return this.editText?.getText()?.toString(10) ?: ""
	}

	/**
	 * 提供原生 EditText 访问。
	 */
	open fun getEditText() : EditText? {
		return this.editText
	}

	open fun updateValue(value : String) {
		if (this.editText == null) {
			return
		}
		var currentValue = this.editText?.getText()?.toString(10) ?: ""
		// setText fires the text watcher, so a programmatic value sends an input event. Skipping
		// identical values avoids a redundant event and a cursor reset.
		if (currentValue != value) {
			var selectionStart = this.editText!!.getSelectionStart()
			var selectionEnd = this.editText!!.getSelectionEnd()
			this.editText!!.setText(value)
			/**
			 * setText 后恢复原有选区，否则光标会被重置。
			 */
			if (selectionStart >= 0 && selectionEnd >= 0) {
				var selectionLength = (this.editText!!.getText()?.length ?: 0)
				var nextSelectionStart = Math.min(Math.max(0, selectionStart), selectionLength).toInt()
				var nextSelectionEnd = Math.min(Math.max(0, selectionEnd), selectionLength).toInt()
				this.editText!!.setSelection(nextSelectionStart, nextSelectionEnd)
			}
			this.syncInputTextScrollIfNeeded()
		}
	}

	open fun updateDisabled(value : Any) {
		/**
		 * 禁用时把 EditText 设为不可用。
		 */
		if (this.editText == null) {
			return
		}
		// Anything toBoolean reads as true disables editing.
		this.editText!!.setEnabled(!toBoolean(value))
	}

	open fun updateType(value : String) {
		if (this.editText == null) {
			return
		}
		this.currentType = value
		/**
		 * type=none 时不在获得焦点时弹出系统软键盘，
		 * 但输入框仍保留点击与触摸处理。
		 */
		this.editText!!.setShowSoftInputOnFocus(value != "none")
		if (value == "none") {
			this.editText!!.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS)
			this.syncInputSingleLineState()
			this.applyCursorColorIfNeeded()
			return
		}
		// The password flag wins over the type's mapped input type.
		if (this.isPassword) {
			this.editText!!.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD)
			this.syncInputSingleLineState()
			this.applyCursorColorIfNeeded()
			return
		}
		// Types with no mapping fall back to the no-suggestions text type.
		var inputType = INPUT_TYPES[value]
		if (inputType != null) {
			this.editText!!.setInputType(inputType)
		} else {
			this.editText!!.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS)
		}
		// Each branch re-applies single-line mode and masking after setInputType, because the
		// input type can change both.
		this.syncInputSingleLineState()
		this.applyCursorColorIfNeeded()
	}

	open fun updatePassword(value : Any) {
		/**
		 * password=true 时覆盖为密码输入类型，false 时回落到当前 type 的输入类型。
		 */
		if (this.editText == null) {
			return
		}
		var isPassword = toBoolean(value)
		this.isPassword = isPassword
		if (isPassword) {
			this.editText!!.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD)
			this.syncInputSingleLineState()
			this.applyCursorColorIfNeeded()
			return
		}
		// Turning password off restores the input type of the current type.
		this.updateType(this.currentType)
	}

	open fun updateMaxLength(value : Number) {
		/**
		 * - < 0：不限制
		 * - >= 0：使用 InputFilter.LengthFilter 限制长度
		 */
		this.maxLength = value
		if (this.editText == null) {
			return
		}
		if (value < 0) {
			this.editText!!.setFilters(emptyArray<InputFilter>())
		} else {
			this.editText!!.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(value.toInt())))
		}
	}

	open fun updateCursorSpacing(value : Number) {
		/**
		 * 缓存 cursorSpacing；已聚焦且键盘高度有效时立即重新调整位置。
		 */
		this.cursorSpacing = value
		this.trace("updateCursorSpacing cursorSpacing=" + value.toString(10) + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing.toString() + " adjustPosition=" + this.adjustPosition.toString())
		// Re-adjusts right away only when focused, adjustPosition is on and a keyboard is up.
		if (this.keyboardHeight > 0 && this.adjustPosition && this.isFocusing) {
			if (this.adjustPositionHelper != null) {
				this.adjustPositionHelper!!.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing)
			}
		}
	}

	private fun applyCursorColorIfNeeded() {
		if (this.editText == null || this.cursorDrawable == null) {
			return
		}

		/**
		 * cursorColor 为空字符串时使用默认光标色。
		 */
		var colorValue = if (this.cursorColorValue != "") this.cursorColorValue else this.defaultCursorColor
		var cursorColor = parseAndroidColorValue(colorValue)
		// An unparsable color is logged and the cursor keeps its previous color.
		if (cursorColor == null) {
			console.error("Invalid color value: " + colorValue)
			return
		}
		applyAndroidCursorDrawable(this.editText!!, this.cursorDrawable!!, cursorColor)
	}

	open fun updateCursorColor(value : String) {
		this.cursorColorValue = value
		if (this.editText == null) {
			return
		}
		this.applyCursorColorIfNeeded()
	}

	open fun updateAutoFocus(value : Any) {
		/**
		 * autoFocus=true 时聚焦输入框并唤起软键盘，
		 * focus 事件由 focusChange 之后统一派发。
		 */
		if (toBoolean(value)) {
			if (this.editText != null) {
				this.showKeyboard()
			}
		}
	}

	open fun updateFocus(value : Any) {
		/**
		 * focus=true：请求焦点并唤起软键盘；
		 * focus=false：已聚焦时让 EditText 失焦并收起软键盘。
		 */
		if (this.editText == null) {
			return
		}
		var shouldFocus = toBoolean(value)
		if (shouldFocus) {
			this.showKeyboard()
			return
		}

		// focus=false on an input that is not focused is a no-op.
		if (!this.isFocusing && !this.editText!!.isFocused()) {
			return
		}
		// 作废尚未执行的聚焦请求
		this.focusRequestRevision = this.focusRequestRevision + 1
		// The returned sink is stored and passed back on the next blur.
		this.blurFocusSink = blurAndroidEditor(this.editText!!, this.blurFocusSink)
		this.hideKeyboard()
	}

	open fun updateConfirmType(value : String) {
		/**
		 * confirmType 映射到 imeOptions，未知值使用 IME_ACTION_DONE。
		 */
		if (this.editText == null) {
			return
		}
		var imeOptions = CONFIRM_TYPES[value]
		if (imeOptions != null) {
			this.editText!!.setImeOptions(imeOptions)
		} else {
			this.editText!!.setImeOptions(EditorInfo.IME_ACTION_DONE)
		}
	}

	open fun updateConfirmHold(value : Any) {
		/**
		 * 控制点击 confirm 后是否保留键盘
		 */
		this.confirmHold = toBoolean(value)
	}

	open fun updateCursor(value : Number) {
		/**
		 * 光标：记录 pendingCursorPosition，延迟设置。
		 */
		this.pendingCursorPosition = value
		// Scheduled for every value, including the -2 "unset" value, which applySelectionRequest
		// then ignores.
		this.scheduleApplySelectionRequest()
	}

	open fun updateSelectionStart(value : Number) {
		/**
		 * 选区起点：与 selectionEnd 成对设置，在延迟回调中统一应用。
		 * 若两者均 >= 0，优先使用选区；若只有一个合法，则退化为光标定位。
		 */
		this.pendingSelectionStart = value
		// A negative value is still stored and can cancel a start set earlier in the same turn,
		// but it schedules nothing by itself.
		if (value >= 0) {
			this.scheduleApplySelectionRequest()
		}
	}

	open fun updateSelectionEnd(value : Number) {
		/**
		 * 选区终点：与 selectionStart 成对设置，在延迟回调中统一应用。
		 */
		this.pendingSelectionEnd = value
		if (value >= 0) {
			this.scheduleApplySelectionRequest()
		}
	}

	/**
	 * Example inside the initial batch: selection start 2, end 5 and cursor 3 produce one post.
	 * The apply runs after the batch, selects 2..5 and drops the cursor.
	 */
	private fun scheduleApplySelectionRequest() {
		if (this.editText == null || this.pendingSelectionApply) {
			return
		}
		this.pendingSelectionApply = true
		var self = this
		this.editText!!.post({
			self.applySelectionRequest()
		})
	}

	/**
	 * Resets every request to its sentinel so stale values cannot leak into the next posted apply.
	 */
	private fun clearSelectionRequest() {
		this.pendingSelectionStart = -1
		this.pendingSelectionEnd = -1
		this.pendingCursorPosition = -2
		this.pendingSelectionApply = false
	}

	private fun applySelectionRequest() {
		/**
		 * 有合法 selectionStart + selectionEnd 时应用选区；
		 * 若只有一个合法，则以该值为光标位置；
		 * 若两者都不合法但 cursor 合法，则只应用光标；
		 * 若 cursor == -1，光标移到末尾。
		 */
		this.pendingSelectionApply = false
		if (this.editText == null) {
			this.clearSelectionRequest()
			return
		}
		var text = this.editText!!.getText()
		if (text == null) {
			this.clearSelectionRequest()
			return
		}
		var length = text.length
		if (this.pendingSelectionStart >= 0 && this.pendingSelectionEnd >= 0) {
			// 起点大于终点时忽略本次选区
			if (this.pendingSelectionStart > this.pendingSelectionEnd) {
				// Example: start 5 and end 2 discard the whole request, the cursor included.
				this.clearSelectionRequest()
				return
			}
			var start = Math.min(Math.max(0, this.pendingSelectionStart), length).toInt()
			var end = Math.min(Math.max(0, this.pendingSelectionEnd), length).toInt()
			this.editText!!.setSelection(start, end)
			this.syncInputTextScrollIfNeeded()
			this.clearSelectionRequest()
			return
		}
		if (this.pendingSelectionStart >= 0) {
			this.applyCursorPosition(this.pendingSelectionStart)
			this.clearSelectionRequest()
			return
		}
		if (this.pendingSelectionEnd >= 0) {
			this.applyCursorPosition(this.pendingSelectionEnd)
			this.clearSelectionRequest()
			return
		}
		// Cursor values below -1, such as the -2 sentinel, change nothing.
		if (this.pendingCursorPosition >= 0) {
			this.applyCursorPosition(this.pendingCursorPosition)
		} else if (numberEquals(this.pendingCursorPosition, -1)) {
			// cursor == -1 表示光标在末尾
			this.editText!!.setSelection(length)
			this.syncInputTextScrollIfNeeded()
		}
		this.clearSelectionRequest()
	}

	private fun applyCursorPosition(value : Number) {
		if (this.editText == null) {
			return
		}
		var text = this.editText!!.getText()
		if (text == null) {
			return
		}
		// Example: 10 on "abc" places the cursor at 3, and -4 places it at 0.
		var position = Math.min(Math.max(0, value), text.length).toInt()
		this.editText!!.setSelection(position)
		this.syncInputTextScrollIfNeeded()
	}

	private fun resolveInputSingleLineNativeHeight() : Number {
		/**
		 * 按当前字号与字体计算单行文本高度，再加上上下内边距。
		 */
		if (this.editText == null) {
			return 0
		}

		var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		textPaint.density = this.editText!!.getResources().displayMetrics.density
		textPaint.setTextSize(this.editText!!.getTextSize())
		textPaint.setTypeface(this.editText!!.getTypeface())
		// getFontMetricsInt(null) returns the font's recommended line spacing for the EditText's
		// current size and typeface.
		var fontMetricsHeight = Math.max(0, textPaint.getFontMetricsInt(null))
		return fontMetricsHeight + this.editText!!.getCompoundPaddingTop() + this.editText!!.getCompoundPaddingBottom()
	}

	/**
	 * Example with a single-line height of 38: Exactly 50 gives 50, AtMost 30 gives 30, and any
	 * other mode gives 38. Modes are compared by name.
	 */
	private fun resolveMeasuredInputHeight(res : UniNativeMeasureSpecification) : Number {
		/**
		 * Exactly 时使用给定高度；
		 * 否则使用单行文本高度，AtMost 时不超过给定高度。
		 */
		if (res.heightMode.toString() == "Exactly") {
			return Math.max(0, res.height)
		}
		var nativeHeight : Number = this.resolveInputSingleLineNativeHeight()
		if (res.heightMode.toString() == "AtMost" && res.height >= 0) {
			nativeHeight = Math.min(nativeHeight, res.height.toFloat())
		}
		return Math.max(0, nativeHeight)
	}

	private fun invalidateInputMeasure() {
		/**
		 * 标记元素需要重新测量，并请求 EditText 重新布局与绘制。
		 */
		this.element.setDirty()
		if (this.editText == null) {
			return
		}
		// setDirty re-runs the element's measure callback; the layout and invalidate calls refresh
		// the native view.
		this.editText!!.requestLayout()
		this.editText!!.invalidate()
	}

	private fun refreshInputHeightForStyleChange() {
		/**
		 * 批量更新期间只记录需要刷新，批量结束时统一刷新。
		 */
		if (this.isBatchUpdating) {
			this.pendingBatchHeightRefresh = true
			return
		}
		this.invalidateInputMeasure()
	}

	open fun beginUpdateBatch() {
		this.isBatchUpdating = true
		// Both pending flags are cleared at the start, so leftovers from an earlier batch are
		// dropped.
		this.pendingBatchHeightRefresh = false
		this.pendingBatchTypefaceApply = false
	}

	open fun endUpdateBatch() {
		this.isBatchUpdating = false
		if (this.pendingBatchTypefaceApply) {
			this.pendingBatchTypefaceApply = false
			this.pendingBatchHeightRefresh = false
			// applyTypeface ends in a height refresh, so the separate height flag is dropped and
			// the method returns.
			this.applyTypeface()
			return
		}
		if (this.pendingBatchHeightRefresh) {
			this.pendingBatchHeightRefresh = false
			this.invalidateInputMeasure()
		}
	}

	open fun updateAdjustPosition(value : Any) {
		/**
		 * 控制键盘弹起时是否调整位置；关闭时复原元素位置。
		 */
		var shouldAdjustPosition = toBoolean(value)
		this.adjustPosition = shouldAdjustPosition
		this.trace("updateAdjustPosition adjustPosition=" + this.adjustPosition.toString() + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing.toString() + " cursorSpacing=" + this.cursorSpacing.toString(10))
		if (this.adjustPosition) {
			if (this.keyboardHeight > 0 && this.isFocusing) {
				if (this.adjustPositionHelper != null) {
					this.adjustPositionHelper!!.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing)
				}
			}
			return
		}
		// Turning adjustPosition off resets the element's position right away, even while focused.
		if (this.adjustPositionHelper != null) {
			this.adjustPositionHelper!!.resetElementPosition()
		}
	}

	open fun updateHoldKeyboard(value : Any) {
		// Read only in handlePageTouchEndFocus, where true keeps focus after a touch outside the
		// input.
		this.holdKeyboard = toBoolean(value)
	}

	open fun updateFontSize(value : String?) {
		/**
		 * 字号：按当前页面逻辑高度换算为原生 px 后设置到 EditText
		 */
		if (this.editText == null) {
			return
		}
		if (value == null || value == "") {
			return
		}
		try {
			var sizeValue : Number = 14
			// Example: "14px" and "14" both parse to 14 before conversion; "abc" gives NaN and is
			// logged. The initial 14 is always overwritten.
			if (value.endsWith("px")) {
				sizeValue = parseFloat(value.substring(0, value.length - 2))
			} else {
				sizeValue = parseFloat(value)
			}
			if (isNaN(sizeValue)) {
				console.error("Invalid font size value: " + value)
				return
			}
			// The logical size becomes native px through the ratio of native window height to page
			// height.
			var fontSize = convertAndroidLogicalToNativePx(sizeValue, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			this.editText!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
			this.editText!!.requestLayout()
			this.editText!!.invalidate()
			this.refreshInputHeightForStyleChange()
			this.syncInputTextScrollIfNeeded()
		} catch (e : Exception) {
			console.error("Invalid font size value: " + value)
		}
	}

	open fun updateColor(value : String?) {
		/**
		 * 文字颜色
		 */
		if (this.editText == null) {
			return
		}
		if (value == null || value == "") {
			return
		}
		var color = parseAndroidColorValue(value)
		if (color == null) {
			console.error("Invalid color value: " + value)
			return
		}
		this.editText!!.setTextColor(color)
	}

	open fun updateLineHeight(value : String?) {
		/**
		 * input 是单行输入控件，这里不处理行高。
		 */
	}

	/**
	 * Android letter spacing is in ems, so every unit ends as native px divided by the current
	 * text size. Example: "0.1em" at a text size of 40 gives 4 px, so 4 / 40 = 0.1. Because of
	 * this, font size must be set first.
	 */
	open fun updateLetterSpacing(value : String?) {
		/**
		 * 字距：支持 px、em 与无单位数值，最终转换为相对字号的倍数
		 */
		if (this.editText == null) {
			return
		}
		if (value == null || value == "") {
			return
		}
		try {
			var lsValue : Number
			if (value.endsWith("px")) {
				lsValue = parseFloat(value.substring(0, value.length - 2))
			} else if (value.endsWith("em")) {
				lsValue = parseFloat(value.substring(0, value.length - 2)) * this.editText!!.getTextSize()
			} else {
				// 无单位数值与字号一样按当前平台逻辑值换算为原生 px
				lsValue = convertAndroidLogicalToNativePx(parseFloat(value), this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			}
			if (isNaN(lsValue)) {
				console.error("Invalid letter spacing value: " + value)
				return
			}
			// A px value is converted only here, after the NaN check, because the branch above
			// only parsed it.
			if (value.endsWith("px")) {
				// px 值先换算为原生 px，再转换为字号倍数
				lsValue = convertAndroidLogicalToNativePx(lsValue, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			}
			this.editText!!.setLetterSpacing((lsValue / this.editText!!.getTextSize()).toFloat())
			this.editText!!.requestLayout()
			this.editText!!.invalidate()
			this.refreshInputHeightForStyleChange()
		} catch (e : Exception) {
			console.error("Invalid letter spacing value: " + value)
		}
	}

	open fun updateFontWeight(value : String?) {
		/**
		 * 字重：只在值变化时重新应用 Typeface
		 */
		if (this.editText == null) {
			return
		}
		// A new value is stored before applyTypeface; inside a batch applyTypeface only marks the
		// change as pending.
		if (this.fontWeightStyleValue != value) {
			this.fontWeightStyleValue = value
			this.applyTypeface()
		}
	}

	open fun updateFontStyle(value : String?) {
		/**
		 * 字体样式：只在值变化时重新应用 Typeface
		 */
		if (this.editText == null) {
			return
		}
		if (this.fontStyleStyleValue != value) {
			this.fontStyleStyleValue = value
			this.applyTypeface()
		}
	}

	open fun updateFontFamily(value : String?) {
		/**
		 * 字体：只在值变化时重新应用 Typeface
		 */
		if (this.editText == null) {
			return
		}
		if (this.fontFamilyStyleValue != value) {
			this.fontFamilyStyleValue = value
			this.applyTypeface()
		}
	}

	/**
	 * textAlign 只接受 center / left / right，其他值视为未设置。
	 */
	open fun updateTextAlign(value : String?) {
		if (this.editText == null) {
			return
		}
		// Anything else, including null or "justify", clears the alignment so the direction
		// decides it.
		this.textAlignValue = if (value == "center") value else if (value == "left") value else if (value == "right") value else null
		this.applyInputTextDirection()
	}

	open fun updateDirection(value : String?) {
		if (this.editText == null) {
			return
		}
		this.directionValue = if (value == "rtl") "rtl" else "ltr"
		this.applyInputTextDirection()
	}

	/**
	 * An explicit alignment wins; otherwise rtl gives RIGHT and ltr gives LEFT.
	 */
	private fun resolveInputHorizontalGravity() : Int {
		if (this.textAlignValue == "center") {
			return Gravity.CENTER_HORIZONTAL
		}
		if (this.textAlignValue == "left") {
			return Gravity.LEFT
		}
		if (this.textAlignValue == "right") {
			return Gravity.RIGHT
		}
		return if (this.directionValue == "rtl") Gravity.RIGHT else Gravity.LEFT
	}

	private fun applyInputTextDirection() {
		if (this.editText == null) {
			return
		}
		/**
		 * 同步布局方向、文字方向与水平 gravity。
		 */
		var isRtl = this.directionValue == "rtl"
		this.editText!!.setLayoutDirection(if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
		this.editText!!.setTextDirection(if (isRtl) View.TEXT_DIRECTION_FIRST_STRONG_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR)
		var gravity = this.resolveInputHorizontalGravity() or Gravity.CENTER_VERTICAL
		this.editText!!.setGravity(gravity)
		// Left-aligned ltr text resets scrollX to 0, removing negative offsets left by center or
		// right alignment.
		if (!isRtl && (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
			// 左对齐时把文本视口拉回原点
			this.editText!!.scrollTo(0, 0)
		}
		// Re-syncing restores the selection and re-runs the scroll correction for the new gravity.
		this.syncInputSingleLineState()
	}

	private fun applyTypeface() {
		if (this.editText == null) {
			return
		}
		if (this.isBatchUpdating) {
			/**
			 * 批量更新期间把 Typeface 回写延后到批量结束时执行。
			 */
			this.pendingBatchTypefaceApply = true
			return
		}
		try {
			// A failure is logged and leaves the previous typeface in place.
			var typeface = resolveAndroidTypeface(this.fontFamilyStyleValue, this.fontWeightStyleValue, this.fontStyleStyleValue)
			this.editText!!.setTypeface(typeface)
			this.editText!!.requestLayout()
			this.editText!!.invalidate()
			this.refreshInputHeightForStyleChange()
		} catch (e : Exception) {
			console.error("Invalid font style: " + this.fontFamilyStyleValue)
		}
	}

	private fun dispatchInput(value : String, cursor : Number) {
		/**
		 * input 事件：文本变化后回传 value + cursor。
		 */
		var result = UTSJSONObject()
		result.set("value", value)
		result.set("cursor", cursor)
		var evt = UniNativeViewEvent("input", result)
		this.element.dispatchEvent(evt)
	}

	private fun dispatchFocus(height : Number, value : String) {
		/**
		 * focus 事件：回传键盘高度 + 当前值。
		 */
		var result = UTSJSONObject()
		result.set("height", height)
		result.set("value", value)
		var evt = UniNativeViewEvent("focus", result)
		this.element.dispatchEvent(evt)
	}

	private fun dispatchBlur(value : String, cursor : Number) {
		/**
		 * blur 事件：回传当前值 + cursor。
		 */
		var result = UTSJSONObject()
		result.set("value", value)
		result.set("cursor", cursor)
		var evt = UniNativeViewEvent("blur", result)
		this.element.dispatchEvent(evt)
	}

	private fun dispatchChange(value : String) {
		/**
		 * change 事件：失焦时的值与聚焦时不同时派发。
		 */
		var result = UTSJSONObject()
		result.set("value", value)
		var evt = UniNativeViewEvent("change", result)
		this.element.dispatchEvent(evt)
	}

	private fun dispatchConfirm(value : String) {
		/**
		 * confirm 事件：点击键盘确认后回传当前值。
		 */
		var result = UTSJSONObject()
		result.set("value", value)
		var evt = UniNativeViewEvent("confirm", result)
		this.element.dispatchEvent(evt)
	}

	/**
	 * keyboardheightchange 事件：回传键盘高度与动画时长。
	 */
	private fun dispatchKeyboardHeightChange(height : Number, duration : Number) {
		var result = UTSJSONObject()
		result.set("height", height)
		result.set("duration", duration)
		var evt = UniNativeViewEvent("keyboardheightchange", result)
		this.element.dispatchEvent(evt)
	}

	/**
	 * 记录页面触摸结束的位置。
	 */
	open fun cacheEditorTouchEnd(clientX : Number, clientY : Number) {
		UniAndroidEditorTouchCache.recordTouchEnd(this.element, clientX, clientY)
	}

	/**
	 * Blurs only when this input is the current focus view, the latest touch was outside it and
	 * holdKeyboard is off. Inside touches are those recorded by the EditText touch listener.
	 */
	open fun handlePageTouchEndFocus() {
		if (this.editText == null || (!this.isFocusing && !this.editText!!.isFocused())) {
			return
		}

		/**
		 * 当前输入框处于聚焦状态、本轮触摸没有落在输入框内且不需要保持键盘时，
		 * 让输入框失焦并收起软键盘。
		 */
		var isCurrentFocus = isAndroidCurrentFocusView(this.element, this.editText!!)
		var touchedOutside = !UniAndroidEditorTouchCache.isRecentTouchInsideElement(this.element)
		if (
			touchedOutside &&
			!this.holdKeyboard &&
			isCurrentFocus
		) {
			// Bumping the revision first cancels any showKeyboard still pending.
			this.focusRequestRevision = this.focusRequestRevision + 1
			this.blurFocusSink = blurAndroidEditor(this.editText!!, this.blurFocusSink)
			this.hideKeyboard()
		}
	}

	open fun destroy() {
		// Set first so every posted runnable that checks destroyed exits without acting.
		this.destroyed = true
		this.pendingFocusDispatch = false
		if (this.editText != null) {
			this.editText!!.setOnFocusChangeListener(null)
			this.editText!!.setOnEditorActionListener(null)
			this.editText!!.setOnTouchListener(null)
		}
		if (this.keyboardManager != null) {
			this.keyboardManager!!.unregisterClient(this)
		}
		this.keyboardManager = null
		if (this.adjustPositionHelper != null) {
			this.adjustPositionHelper!!.destroy()
		}
		this.adjustPositionHelper = null
		removeAndroidEditorFocusSink(this.blurFocusSink)
		this.blurFocusSink = null
		var parent = this.element.parentElement
		while (parent != null) {
			if (parent is UniInputElement) {
				var inputElement = parent as UniInputElement
				// The ancestor's reference is cleared only when it still points at this view, so a
				// newer view registered there is kept.
				if (inputElement.getInputView()?.get() == this) {
					inputElement.setInputView(null)
				}
				break
			}
			parent = parent.parentElement
		}
		this.rootView = null
		// Nulling editText last makes every later update call a no-op.
		this.editText = null
		UTSAndroid.destroyInstance(this)
	}

	/**
	 * Guards ensureInputMeasureCallback so the element's measure callback is set only once.
	 */
	private var hasInputMeasureCallback : Boolean = false
	/**
	 * True while an applyInputTextScroll is posted and not yet run.
	 */
	private var pendingInputTextScroll : Boolean = false

}
