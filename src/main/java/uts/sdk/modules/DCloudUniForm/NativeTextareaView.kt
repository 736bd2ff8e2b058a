/*
 * Creates and drives the native Android EditText behind a multi-line textarea element. The update*
 * setters map element props and styles onto it, and the view reports input, focus, blur, change,
 * confirm, keyboardheightchange and linechange events back to the element. Keyboard height arrives
 * through the shared keyboard manager callback, which releases a pending focus event and, when
 * adjustPosition is on, asks the position helper to move content above the keyboard. Layout sizing
 * goes through the element's measure callback, which sizes to the text content only when
 * autoHeight is on. Style setters called between beginUpdateBatch and endUpdateBatch defer
 * typeface and height work to one pass at the end, and destroy detaches listeners, the manager and
 * the helper.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import java.lang.ref.WeakReference

/**
 * Acts as a keyboard client so the keyboard manager can ask it for the logical window height and
 * push keyboard height changes into it.
 */
internal class NativeTextareaView(private val element: UniNativeViewElement): UniAndroidKeyboardClient {
    private var editText: EditText? = null;
    private var cursorDrawable: GradientDrawable? = null;
    /**
     * Last keyboard height seen from the manager; a value above zero means the keyboard is up,
     * which lets focus be reported at once instead of being deferred.
     */
    private var keyboardHeight: Number = 0;
    /**
     * -1 means no limit; a value of zero or more is enforced both by an InputFilter and by
     * truncation in the text watcher.
     */
    private var maxLength: Number = -1;
    /**
     * Text captured when focus is gained; on blur a change event fires only if the text differs
     * from it, and it is reset to "" afterwards.
     */
    private var beginEditValue: String = "";
    private var isFocusing: Boolean = false;
    private var destroyed: Boolean = false;
    private var pendingBatchHeightRefresh: Boolean = false;
    private var pendingBatchTypefaceApply: Boolean = false;
    /**
     * When true, a page touch that ends outside the element does not blur the editor.
     */
    private var holdKeyboard: Boolean = false;
    /**
     * When true, an IME confirm action keeps the keyboard open.
     */
    private var confirmHold: Boolean = false;
    /**
     * Start and end use -1 for unset; the cursor uses -2 for no request, -1 for move to end and
     * zero or more for an explicit offset.
     */
    private var pendingSelectionStart: Number = -1;
    private var pendingSelectionEnd: Number = -1;
    private var pendingCursorPosition: Number = -2;
    /**
     * Guards against posting more than one selection apply per frame.
     */
    private var pendingSelectionApply: Boolean = false;
    private var autoHeight: Boolean = false;
    /**
     * Until the autoHeight prop has arrived, height refresh and linechange dispatch are skipped.
     */
    private var hasReceivedAutoHeightProp: Boolean = false;
    /**
     * Set while a focus event is waiting for a keyboard height; whichever of the keyboard callback
     * or the 180 ms timeout runs first clears it, so focus fires once.
     */
    private var pendingFocusDispatch: Boolean = false;
    private var isBatchUpdating: Boolean = false;

    // keyboard adjust (Android)
    private var adjustPosition: Boolean = true;
    /**
     * Extra distance passed to the position helper together with the keyboard height.
     */
    private var cursorSpacing: Number = 0;
    /**
     * Raw style strings are cached so that a repeated identical value returns without touching the
     * view.
     */
    private var fontSizeStyleValue: String? = null;
    /**
     * Line height in native pixels; zero means default line spacing.
     */
    private var lineHeight: Number = 0;
    private var lineHeightStyleValue: String? = null;
    private var letterSpacing: Number = 0;
    private var letterSpacingStyleValue: String? = null;
    private var fontWeightStyleValue: String? = null;
    private var fontStyleStyleValue: String? = null;
    private var fontFamilyStyleValue: String? = null;
    private var textAlignValue: String? = null;
    private var directionValue: String = "ltr";
    private var rootView: View? = null;
    /**
     * Bumped on every show or blur request; a delayed show only acts if the revision it captured
     * is still current, so a later blur cancels a pending focus.
     */
    private var focusRequestRevision: Number = 0;
    /**
     * View returned by blurAndroidEditor, passed back on the next blur and removed on destroy.
     */
    private var blurFocusSink: View? = null;
    private var keyboardManager: UniAndroidKeyboardManager? = null;
    private var adjustPositionHelper: UniAndroidAdjustPositionHelper? = null;
    
    /**
     * Used whenever cursorColorValue is empty.
     */
    private val defaultCursorColor: String = "#3393E2";
    private var cursorColorValue: String = "";
    init {
        // register in parent textarea element
        var parent = element.parentElement
        while (parent != null) {
            if (parent is UniTextareaElement) {
                parent.textareaView = WeakReference(this as NativeTextareaView)
                break
            }
            parent = parent.parentElement
        }
        // The helper receives a clamp callback that floors values at zero.
        adjustPositionHelper = UniAndroidAdjustPositionHelper(element, fun(value: Number): Number {
            return Math.max(0, value);
        });
        adjustPositionHelper?.setUseLargerAncestorRect(true);
        adjustPositionHelper?.setAllowRootTranslateAfterParentScroll(true);
        adjustPositionHelper?.setTraceCategory("textarea");
        // bindView creates the EditText; without an Android activity it stays null and every
        // setter below returns early.
        bindView()
        // Width is passed through from the spec as given; only the height is computed here.
        element.setMeasureCallback(fun(res: UniNativeMeasureSpecification): UniLayoutSize {
            val height = resolveMeasuredTextareaHeight(res)
            return UniLayoutSize(
                width = res.width,
                height = height.toFloat(),
            )
        })
    }

    private fun trace(message: String) {
        logAndroidTextareaAdjust("native " + message)
    }

    /**
     * The page height is the logical side of every logical/native pixel conversion in this class.
     */
    override fun getKeyboardLogicalWindowHeight(): Number {
        return element.uniPage.getHeight()
    }

    /**
     * Order matters: the height is stored first so a pending focus event carries it, then
     * keyboardheightchange fires, then the position is reset on hide or adjusted while focused.
     */
    override fun onKeyboardHeightChangedFromManager(
        height: Number,
        duration: Number
    ) {
        keyboardHeight = height;
        if (pendingFocusDispatch && height > 0) {
            pendingFocusDispatch = false;
            dispatchFocus(height, editText?.text?.toString(10) ?: "");
        }
        dispatchKeyboardHeightChange(height, duration);
        // A height of zero or less means the keyboard is hidden, so the session position is reset
        // and no adjustment is made.
        if (height <= 0) {
            adjustPositionHelper?.resetSessionPosition();
            return;
        }
        if (adjustPosition && isFocusing) {
            trace("keyboardManager invokingAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
            adjustPositionHelper?.adjustForKeyboardHeight(height, cursorSpacing);
            trace("keyboardManager invokedAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
        }
    }

    /**
     * Native side of pixel conversions: the observed root's height, else the activity decor
     * height, else 0 when there is no activity.
     */
    private fun resolveNativeWindowHeight(): Number {
        if (rootView != null) {
            return rootView!!.height;
        }
        val activity = element.getAndroidActivity() ?: return 0;
        return activity.window.decorView.height;
    }

    /**
     * Resolver handed to the position helper. It returns elementHeight floored at zero (for
     * example -5 gives 0 and 300 gives 300). It also measures the cursor line's bottom relative to
     * the visible area, as line bottom plus top padding minus scroll clamped into 0..target, and
     * writes that to the trace next to the return value.
     */
    private fun resolveCursorBottomOffset(elementHeight: Number): Number {
        val targetBottomOffset = Math.max(0, elementHeight);
        val currentEditText = editText ?: run {
            trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " reason=noEditText")
            return targetBottomOffset;
        }
        val layout = currentEditText.layout ?: run {
            trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " reason=noLayout")
            return targetBottomOffset;
        }
        var selectionStart = currentEditText.selectionStart;
        // A negative selection start means there is no selection, so the end of the text is used.
        if (selectionStart < 0) {
            selectionStart = currentEditText.text?.length ?: 0;
        }
        val cursorLine = layout.getLineForOffset(selectionStart);
        val cursorLineBottom = layout.getLineBottom(cursorLine);
        val paddingTop = currentEditText.totalPaddingTop;
        val scrollY = currentEditText.scrollY;
        val cursorBottomOffset = cursorLineBottom + paddingTop - scrollY;
        val clampedCursorBottomOffset: Number =
            if (cursorBottomOffset > 0) {
                Math.min(cursorBottomOffset, targetBottomOffset);
            } else {
                0;
            };
        trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " selectionStart=" + selectionStart.toString() + " line=" + cursorLine.toString() + " lineBottom=" + cursorLineBottom.toString() + " paddingTop=" + paddingTop.toString() + " scrollY=" + scrollY.toString() + " cursorBottomOffset=" + clampedCursorBottomOffset.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " returnValue=" + targetBottomOffset.toString(10))
        return targetBottomOffset;
    }

    /**
     * Builds the EditText on the element's activity, applies the base style and installs the
     * listeners before binding it to the element.
     */
    private fun bindView() {
        val activity = element.getAndroidActivity() ?: return;
        val textarea = EditText(activity);
        editText = textarea;

        // base style
        textarea.setBackgroundColor(Color.TRANSPARENT);
        // The cursor drawable is created once with the default colour and recoloured later by
        // applyCursorColorIfNeeded.
        cursorDrawable = createAndroidCursorDrawable(textarea, Color.parseColor(defaultCursorColor));
        applyAndroidCursorDrawable(textarea, cursorDrawable!!, Color.parseColor(defaultCursorColor));
        textarea.setTextColor(Color.BLACK);
        textarea.setGravity(Gravity.TOP or Gravity.LEFT);
        // Zero padding and zero minimum heights let the measured height reflect only the text; the
        // view allows between 1 and 100 lines.
        textarea.setPadding(0, 0, 0, 0);
        textarea.setMinHeight(0);
        textarea.setMinimumHeight(0);
        textarea.setSingleLine(false);
        textarea.setMinLines(1);
        textarea.setMaxLines(100);
        textarea.setHorizontallyScrolling(false);
        
        // Disable autocomplete/suggestions (autocomplete="off" behavior)
        textarea.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // IME options start at 0 and are replaced by updateConfirmType.
        textarea.setImeOptions(0);
        // setRawInputType changes only the content type integer and leaves the multi-line view
        // state set by setInputType.
        textarea.setRawInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS);
        
        // Enable scrolling for textarea
        textarea.setVerticalScrollBarEnabled(true);
        textarea.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        textarea.setScrollContainer(true);
        setTouchScrollListener();
        // The helper asks this view for the cursor bottom offset whenever it needs one.
        adjustPositionHelper?.setCursorBottomOffsetResolver(fun(value: Number): Number {
            return resolveCursorBottomOffset(value);
        });
        addTextWatcher();
        setFocusChangeListener();
        setEditorActionListener();
        element.bindAndroidView(textarea);
        // Attaches the keyboard observer now if a root view exists; the focus handler tries again
        // later.
        ensureKeyboardLayoutObserver();
    }

    // touch scroll listener
    private fun rearmSelectionController() {
        val textarea = editText ?: return
        if (destroyed || textarea.layout == null) {
            return
        }

        // Toggle cursor visibility so the selection controller is rearmed against the current layout.
        textarea.isCursorVisible = false
        textarea.isCursorVisible = true
    }

    /**
     * Never consumes events, since every path returns false, so the EditText's own touch handling
     * always runs. DOWN, UP and CANCEL are recorded for handlePageTouchEndFocus. When the text
     * scrolls internally, parents are told not to intercept during DOWN and MOVE so a drag scrolls
     * the text and not the page. Interception is allowed again on UP or CANCEL.
     */
    private fun setTouchScrollListener() {
        val textarea = editText ?: return;
        textarea.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.actionMasked
                if (action == MotionEvent.ACTION_DOWN) {
                    this@NativeTextareaView.rearmSelectionController()
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    UniAndroidEditorTouchCache.recordNativeTouch(element)
                }
                val parent = v.parent;
                // With auto height, or when the content fits, only the release on UP or CANCEL is
                // sent.
                if (autoHeight || !this@NativeTextareaView.isTextareaContentScrollable()) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        parent?.requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }

                when (action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        parent?.requestDisallowInterceptTouchEvent(true);
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        parent?.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Content counts as scrollable only when its logical height exceeds the viewport by more than
     * 1 px, which absorbs rounding: content 101 over viewport 100 is false, 101.5 is true. Auto
     * height never scrolls because the view grows instead.
     */
    private fun isTextareaContentScrollable(): Boolean {
        val textarea = editText ?: return false;
        if (autoHeight) return false;
        val contentHeight = calculateContentHeight();
        val viewportHeight = resolveTextareaHeight();
        return contentHeight > viewportHeight + 1;
    }

    private fun addTextWatcher() {
        val textarea = editText ?: return;
        textarea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
            // Over the limit, setText re-enters this callback with the shortened text, which then
            // passes the check and dispatches input; the outer call returns, so only one input
            // event fires. For example, maxLength 5 and a paste of "abcdefg" leave "abcde" with
            // the cursor at 5.
            override fun afterTextChanged(s: Editable) {
                val value = s.toString(10);
                if (maxLength >= 0 && value.length > maxLength) {
                    val truncated = value.substring(0, maxLength);
                    editText?.setText(truncated);
                    editText?.setSelection(truncated.length);
                    return;
                }
                val cursor = editText?.selectionStart ?: 0;
                dispatchInput(value, cursor, false);
                // Height is refreshed first, and the cursor scroll is posted so it runs against
                // the new layout.
                refreshTextareaHeightForTextLayoutChange();
                ensureCursorVisibleAfterLayout();
            }
        });
    }

    // keyboard layout observer
    private fun ensureKeyboardLayoutObserver() {
        val observerRoot = resolveKeyboardObserverRootView();
        if (observerRoot == null) {
            trace("ensureKeyboardLayoutObserver skip reason=noRootView")
            return;
        }
        val currentKeyboardManager = keyboardManager;
        if (currentKeyboardManager != null && currentKeyboardManager.isObservingRootView(observerRoot)) {
            return;
        }

        rootView = observerRoot;
        val nextKeyboardManager = UniAndroidKeyboardManager.acquire(observerRoot, this);
        keyboardManager = nextKeyboardManager;
        keyboardHeight = nextKeyboardManager.getKeyboardHeight();
        trace("ensureKeyboardLayoutObserver attached rootHeight=" + observerRoot.height.toString())
    }

    /**
     * Prefers the activity's decor view and falls back to the EditText's root view.
     */
    private fun resolveKeyboardObserverRootView(): View? {
        val activity = element.getAndroidActivity();
        if (activity != null) {
            val decorView = activity.window.decorView;
            trace("resolveKeyboardObserverRootView source=decor height=" + decorView.height.toString())
            return decorView;
        }
        val view = editText ?: return null;
        val rootView = view.rootView;
        if (rootView != null) {
            trace("resolveKeyboardObserverRootView source=editTextRoot height=" + rootView.height.toString())
        }
        return rootView;
    }

    // focus/blur listener
    private fun setFocusChangeListener() {
        // On focus gain it records the starting text, makes this the manager's focused client,
        // refreshes the keyboard height, prepares the helper, reports focus and adjusts if the
        // keyboard is already up. On loss it cancels a pending focus, notifies the manager, resets
        // the position, then dispatches blur and change.
        val textarea = editText ?: return;
        textarea.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Ignores callbacks that arrive after destroy.
                if (destroyed || editText == null) return;
                if (hasFocus) {
                    isFocusing = true;
                    rearmSelectionController();
                    applyCursorColorIfNeeded();
                    val value = editText?.text?.toString(10) ?: "";
                    beginEditValue = value;
                    trace("focus hasFocus=true keyboardHeight=" + keyboardHeight.toString(10) + " adjustPosition=" + adjustPosition.toString() + " cursorSpacing=" + cursorSpacing.toString(10))
                    ensureKeyboardLayoutObserver();
                    keyboardManager?.setFocusedClient(this@NativeTextareaView);
                    // Without a manager the previous height is kept.
                    keyboardHeight = keyboardManager?.getKeyboardHeight() ?: keyboardHeight;
                    adjustPositionHelper?.prepareForEditing();
                    dispatchFocusWhenReady();
                    if (keyboardHeight > 0 && adjustPosition) {
                        trace("focus invokingAdjust keyboardHeight=" + keyboardHeight.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
                        adjustPositionHelper?.adjustForKeyboardHeight(keyboardHeight, cursorSpacing);
                        trace("focus invokedAdjust keyboardHeight=" + keyboardHeight.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
                    }
                } else {
                    isFocusing = false;
                    pendingFocusDispatch = false;
                    val value = editText?.text?.toString(10) ?: "";
                    val cursor = editText?.selectionStart ?: 0;
                    trace("focus hasFocus=false keyboardHeight=" + keyboardHeight.toString(10) + " adjustPosition=" + adjustPosition.toString() + " cursorSpacing=" + cursorSpacing.toString(10) + " cursor=" + cursor.toString())
                    keyboardManager?.notifyBlur(this@NativeTextareaView);
                    adjustPositionHelper?.resetElementPosition();
                    dispatchBlur(value, cursor);
                    // Change fires after blur and only on a difference: focused with "ab" and
                    // blurred with "abc" gives blur then change with "abc".
                    if (beginEditValue != value) {
                        dispatchChange(value);
                    }
                    beginEditValue = "";
                }
            }
        });
    }

    // ime action listener
    private fun setEditorActionListener() {
        // The listed IME actions are consumed with a confirm event, and the keyboard is hidden
        // unless confirmHold is set; any other action returns false so default handling runs.
        val textarea = editText ?: return;
        textarea.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                    val value = editText?.text?.toString(10) ?: "";
                    dispatchConfirm(value);
                    if (!confirmHold) {
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hiding needs an activity for the input method service and is posted 16 ms later through a
     * closure object.
     */
    private fun hideKeyboard() {
        val textarea = editText ?: return;
        val activity = element.getAndroidActivity() ?: return;
        val imm = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        textarea.postDelayed(NativeTextareaViewHideKeyboardClosure(imm, textarea), 16);
    }

    /**
     * Focus and keyboard are requested 50 ms later, and only if the view is alive and no newer
     * show or blur request has been made. For example, a show captured at revision 3 followed by a
     * blur that bumps it to 4 within 50 ms does nothing. Otherwise it takes focus, scrolls its
     * drawing rect on screen and shows the soft input implicitly.
     */
    private fun showKeyboard() {
        val textarea = editText ?: return;
        val activity = element.getAndroidActivity() ?: return;
        val imm = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        focusRequestRevision += 1;
        val requestRevision = focusRequestRevision;
        textarea.postDelayed({
            val currentEditText = editText;
            if (destroyed || currentEditText == null || !numberEquals(requestRevision, focusRequestRevision)) {
                return@postDelayed;
            }
            currentEditText.requestFocus();
            val rect = Rect();
            currentEditText.getDrawingRect(rect);
            currentEditText.requestRectangleOnScreen(rect, true);
            if (!destroyed) {
                imm.showSoftInput(currentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 50);
    }

    /**
     * With a known keyboard height, focus is reported at once. Otherwise it waits for the first
     * positive height from the manager or for 180 ms, whichever comes first; on timeout the event
     * carries the current, possibly zero, height.
     */
    private fun dispatchFocusWhenReady() {
        if (destroyed || editText == null || !isFocusing) return;
        if (keyboardHeight > 0) {
            pendingFocusDispatch = false;
            dispatchFocus(keyboardHeight, editText?.text?.toString(10) ?: "");
            return;
        }
        pendingFocusDispatch = true;
        editText?.postDelayed({
            val textarea = editText ?: return@postDelayed;
            if (!destroyed && pendingFocusDispatch && isFocusing) {
                pendingFocusDispatch = false;
                dispatchFocus(keyboardHeight, textarea.text?.toString(10) ?: "");
            }
        }, 180);
    }

    fun getValue(): String {
        return editText?.text?.toString(10) ?: "";
    }

    fun getEditText(): EditText? {
        return editText;
    }

    /**
     * Equal text returns early, so the text, selection and watcher are left alone. The old
     * selection is restored clamped to the new length: 5..8 on a new value of length 6 becomes
     * 5..6.
     */
    fun updateValue(value: String) {
        val textarea = editText ?: return;
        val current = textarea.text?.toString(10) ?: "";
        if (current == value) return;
        val start = textarea.selectionStart;
        val end = textarea.selectionEnd;
        textarea.setText(value);
        if (start >= 0 && end >= 0) {
            val length = textarea.text?.length ?: 0;
            val safeStart = Math.min(Math.max(0, start), length).toInt();
            val safeEnd = Math.min(Math.max(0, end), length).toInt();
            textarea.setSelection(safeStart, safeEnd);
        }
        refreshTextareaHeightForTextLayoutChange();
    }

    /**
     * Disabling also removes touch and non-touch focusability, so the field cannot take focus
     * while disabled.
     */
    fun updateDisabled(value: Any) {
        val textarea = editText ?: return;
        val disabled = toBoolean(value);
        textarea.isEnabled = !disabled;
        textarea.isFocusable = !disabled;
        textarea.isFocusableInTouchMode = !disabled;
    }

    /**
     * The limit is stored even without an EditText; a negative value clears all input filters.
     */
    fun updateMaxLength(value: Number) {
        maxLength = value;
        val textarea = editText ?: return;
        if (value >= 0) {
            textarea.filters = arrayOf(InputFilter.LengthFilter(value?.toInt() as Int));
        } else {
            textarea.filters = arrayOf<InputFilter>();
        }
    }

    /**
     * Re-adjusts at once when the keyboard is up and this editor is focused, so a spacing change
     * takes effect during editing.
     */
    fun updateCursorSpacing(value: Number) {
        cursorSpacing = value;
        trace("updateCursorSpacing cursorSpacing=" + cursorSpacing.toString(10) + " keyboardHeight=" + keyboardHeight.toString(10) + " isFocusing=" + isFocusing.toString() + " adjustPosition=" + adjustPosition.toString())
        if (keyboardHeight > 0 && adjustPosition && isFocusing) {
            adjustPositionHelper?.adjustForKeyboardHeight(keyboardHeight, cursorSpacing);
        }
    }

    /**
     * An empty colour means the default; an unparsable colour is logged and the current cursor
     * colour is kept.
     */
    private fun applyCursorColorIfNeeded() {
        val textarea = editText ?: return;
        val drawable = cursorDrawable ?: return;
        val colorValue = if (cursorColorValue != "") cursorColorValue else defaultCursorColor;
        val color = parseAndroidColorValue(colorValue);
        if (color == null) {
            console.error("Invalid color value: " + colorValue)
            return;
        }
        applyAndroidCursorDrawable(textarea, drawable, color.toInt());
    }

    fun updateCursorColor(value: String) {
        cursorColorValue = value;
        if (editText == null) return;
        applyCursorColorIfNeeded()
    }

    /**
     * Only a true value acts; false leaves focus unchanged.
     */
    fun updateAutoFocus(value: Any) {
        if (toBoolean(value) && editText != null) {
            showKeyboard();
        }
    }

    /**
     * True shows the keyboard after the delay in showKeyboard. False returns if the editor is not
     * focused; otherwise it bumps the revision to cancel any pending show, moves focus to the sink
     * and hides the keyboard.
     */
    fun updateFocus(value: Any) {
        val textarea = editText ?: return;
        val shouldFocus = toBoolean(value);
        if (shouldFocus) {
            showKeyboard();
        } else {
            if (!isFocusing && !textarea.isFocused) {
                return;
            }
            focusRequestRevision += 1;
            blurFocusSink = blurAndroidEditor(textarea, blurFocusSink);
            hideKeyboard();
        }
    }

    /**
     * Unknown confirm types map to IME_ACTION_NONE.
     */
    fun updateConfirmType(value: String) {
        val textarea = editText ?: return;
        val imeOptionValue = CONFIRM_TYPES.get(value);
        if (imeOptionValue != null) {
            textarea.setImeOptions(imeOptionValue);
        } else {
            textarea.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
    }

    fun updateConfirmHold(value: Any) {
        confirmHold = toBoolean(value);
    }

    /**
     * Clears the pending flags so only work requested inside this batch runs at its end.
     */
    fun beginUpdateBatch() {
        isBatchUpdating = true;
        pendingBatchHeightRefresh = false;
        pendingBatchTypefaceApply = false;
    }

    /**
     * applyTypeface already refreshes the height, so a pending typeface pass also covers a pending
     * height refresh and ends the method.
     */
    fun endUpdateBatch() {
        isBatchUpdating = false;
        if (pendingBatchTypefaceApply) {
            pendingBatchTypefaceApply = false;
            pendingBatchHeightRefresh = false;
            applyTypeface();
            return;
        }
        if (pendingBatchHeightRefresh) {
            pendingBatchHeightRefresh = false;
            refreshTextareaHeightForTextLayoutChange();
        }
    }

    /**
     * Marks the prop as received so height refreshes run from now on; the scrollbar is hidden
     * while the view grows with its content.
     */
    fun updateAutoHeight(value: Any) {
        hasReceivedAutoHeightProp = true;
        autoHeight = toBoolean(value);
        trace("updateAutoHeight autoHeight=" + autoHeight.toString())
        editText?.isVerticalScrollBarEnabled = !autoHeight;
        refreshTextareaHeightForTextLayoutChange();
    }

    /**
     * Cursor requests are always scheduled; start and end are scheduled only when zero or more,
     * though a negative value is still stored.
     */
    fun updateCursor(value: Number) {
        pendingCursorPosition = value;
        scheduleApplySelectionRequest();
    }

    fun updateSelectionStart(value: Number) {
        pendingSelectionStart = value;
        if (value >= 0) {
            scheduleApplySelectionRequest();
        }
    }

    fun updateSelectionEnd(value: Number) {
        pendingSelectionEnd = value;
        if (value >= 0) {
            scheduleApplySelectionRequest();
        }
    }

    /**
     * Turning it on adjusts at once if the keyboard is up and the editor focused; turning it off
     * resets the element position.
     */
    fun updateAdjustPosition(value: Any) {
        adjustPosition = toBoolean(value);
        trace("updateAdjustPosition adjustPosition=" + adjustPosition.toString() + " keyboardHeight=" + keyboardHeight.toString(10) + " isFocusing=" + isFocusing.toString() + " cursorSpacing=" + cursorSpacing.toString(10))
        if (adjustPosition && keyboardHeight > 0 && isFocusing) {
            adjustPositionHelper?.adjustForKeyboardHeight(keyboardHeight, cursorSpacing);
        } else if (!adjustPosition) {
            adjustPositionHelper?.resetElementPosition();
        }
    }

    fun updateHoldKeyboard(value: Any) {
        holdKeyboard = toBoolean(value);
    }

    /**
     * Accepts values such as "16px" or "16"; the number is converted from logical to native pixels
     * and the raw string is cached only on success. Line height is reapplied because its extra
     * spacing depends on the text size. A non-numeric value such as "abc" parses to NaN, which is
     * logged as invalid.
     */
    fun updateFontSize(value: String?) {
        val textarea = editText ?: return;
        if (value == null || value == "" || fontSizeStyleValue == value) {
            return;
        }
        try {
            val fontSizeValue: Number;
            if (value.endsWith("px")) {
                fontSizeValue = parseFloat(value.substring(0, value.length - 2));
            } else {
                fontSizeValue = parseFloat(value);
            }
            if (fontSizeValue.toDouble().isNaN()) {
                throw Exception();
            }
            val nativeFontSize = convertAndroidLogicalToNativePx(fontSizeValue, resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
            fontSizeStyleValue = value;
            textarea.setTextSize(TypedValue.COMPLEX_UNIT_PX, nativeFontSize.toFloat());
            applyLineHeight();
            refreshTextareaHeightForTextLayoutChange();
        } catch (e: Exception) {
            console.error("Invalid font size value: " + value)
        }
    }

    /**
     * An unparsable colour is logged and the text colour stays as it was.
     */
    fun updateColor(value: String?) {
        val textarea = editText ?: return;
        if (value == null || value == "") {
            return;
        }

        val color = parseAndroidColorValue(value);
        if (color == null) {
            console.error("Invalid color value: " + value)
            return;
        }

        textarea.setTextColor((color as Number).toInt());
    }

    /**
     * null or "" restores default spacing. Values ending in "em" are multiplied by the current
     * native text size, so 1.5 at 32 px gives 48; other values are converted from logical to
     * native pixels.
     */
    fun updateLineHeight(value: String?) {
        if (lineHeightStyleValue == value) {
            return;
        }
        lineHeightStyleValue = value;
        if (value == null || value == "") {
            lineHeight = 0;
        } else {
            val parsed = parseFloat(value);
            if (parsed.toDouble().isNaN()) {
                return;
            }
            if (value.endsWith("em")) {
                val fontSize = editText?.textSize ?: 16;
                lineHeight = parsed * fontSize;
            } else {
                lineHeight = convertAndroidLogicalToNativePx(parsed, resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
            }
        }
        applyLineHeight();
        refreshTextareaHeightForTextLayoutChange();
    }

    /**
     * Android letter spacing is in ems, so native pixels are divided by the text size: 4 px at 32
     * px text gives 0.125. An "em" value is first turned into pixels (0.1em at 32 px is 3.2 px, so
     * 0.1 again). Nothing is set while the text size is zero.
     */
    fun updateLetterSpacing(value: String?) {
        if (letterSpacingStyleValue == value) {
            return;
        }
        val textarea = editText;
        if (textarea == null || value == null || value == "") {
            letterSpacingStyleValue = value;
            letterSpacing = 0;
            if (textarea != null) {
                textarea.setLetterSpacing(0f);
                refreshTextareaHeightForTextLayoutChange();
            }
            return;
        }
        try {
            val nextLetterSpacing: Number;
            if (value.endsWith("em")) {
                val fontSize = textarea.textSize;
                nextLetterSpacing = parseFloat(value.substring(0, value.length - 2)) * fontSize;
            } else if (value.endsWith("px")) {
                nextLetterSpacing = convertAndroidLogicalToNativePx(parseFloat(value.substring(0, value.length - 2)), resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
            } else {
                nextLetterSpacing = convertAndroidLogicalToNativePx(parseFloat(value), resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
            }
            if (nextLetterSpacing.toDouble().isNaN()) {
                throw Exception();
            }
            letterSpacingStyleValue = value;
            letterSpacing = nextLetterSpacing;
            val fontSize = textarea.textSize;
            if (fontSize > 0f) {
                textarea.setLetterSpacing((nextLetterSpacing / fontSize).toFloat());
            }
            refreshTextareaHeightForTextLayoutChange();
        } catch (e: Exception) {
            console.error("Invalid letter spacing value: " + value)
        }
    }

    /**
     * Weight, style and family are cached separately and combined by applyTypeface.
     */
    fun updateFontWeight(value: String?) {
        if (editText == null || fontWeightStyleValue == value) {
            return;
        }
        fontWeightStyleValue = value;
        applyTypeface();
    }

    fun updateFontStyle(value: String?) {
        if (editText == null || fontStyleStyleValue == value) {
            return;
        }
        fontStyleStyleValue = value;
        applyTypeface();
    }

    fun updateFontFamily(value: String?) {
        if (editText == null || fontFamilyStyleValue == value) {
            return;
        }
        fontFamilyStyleValue = value;
        applyTypeface();
    }

    /**
     * Inside a batch this only marks the typeface as pending; otherwise it resolves family, weight
     * and style together and refreshes the height, since glyph metrics may change.
     */
    private fun applyTypeface() {
        val textarea = editText ?: return;
        if (isBatchUpdating) {
            pendingBatchTypefaceApply = true;
            return;
        }
        try {
            val tf = resolveAndroidTypeface(fontFamilyStyleValue, fontWeightStyleValue, fontStyleStyleValue);
            textarea.setTypeface(tf);
            refreshTextareaHeightForTextLayoutChange();
        } catch (e: Exception) {
            console.error("Invalid font style: " + fontFamilyStyleValue)
        }
    }

    /**
     * Only center, left and right are kept; anything else falls back to the direction's default
     * alignment.
     */
    fun updateTextAlign(value: String?) {
        val textarea = editText ?: return;
        textAlignValue = when (value) {
            "center", "left", "right" -> value
            else -> null
        }
        applyTextareaTextDirection();
    }

    fun updateDirection(value: String?) {
        val textarea = editText ?: return;
        directionValue = if (value == "rtl") "rtl" else "ltr";
        applyTextareaTextDirection();
    }

    /**
     * Gravity always keeps TOP and adds the horizontal part; without an explicit alignment, RTL
     * aligns right and LTR aligns left.
     */
    private fun applyTextareaTextDirection() {
        val textarea = editText ?: return;
        val isRtl = directionValue == "rtl";
        textarea.layoutDirection = if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR;
        textarea.textDirection = if (isRtl) View.TEXT_DIRECTION_FIRST_STRONG_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR;
        val defaultGravity = if (isRtl) Gravity.RIGHT else Gravity.LEFT;
        val horizontalGravity = when (textAlignValue) {
            "center" -> Gravity.CENTER_HORIZONTAL;
            "left" -> Gravity.LEFT;
            "right" -> Gravity.RIGHT;
            else -> defaultGravity;
        }
        textarea.gravity = Gravity.TOP or horizontalGravity;
    }

    /**
     * Stores the touch end coordinates that isRecentTouchInsideElement checks later.
     */
    fun cacheEditorTouchEnd(clientX: Number, clientY: Number) {
        UniAndroidEditorTouchCache.recordTouchEnd(element, clientX, clientY)
    }

    /**
     * Blurs and hides the keyboard only when the last touch ended outside the element,
     * holdKeyboard is off and this EditText is the activity's current focus.
     */
    fun handlePageTouchEndFocus() {
        val textarea = editText ?: return;
        if (isFocusing || textarea.isFocused) {
            val isCurrentFocus = isAndroidCurrentFocusView(element, textarea);
            if (!UniAndroidEditorTouchCache.isRecentTouchInsideElement(element) && !holdKeyboard && isCurrentFocus) {
                focusRequestRevision += 1;
                blurFocusSink = blurAndroidEditor(textarea, blurFocusSink);
                hideKeyboard();
            }
        }
    }

    /**
     * destroyed is set first so posted runnables and late focus callbacks bail out. The parent's
     * weak reference is cleared only if it still points to this instance.
     */
    fun destroy() {
        destroyed = true;
        pendingFocusDispatch = false;
        editText?.setOnFocusChangeListener(null);
        editText?.setOnEditorActionListener(null);
        editText?.setOnTouchListener(null);
        keyboardManager?.unregisterClient(this);
        keyboardManager = null;
        adjustPositionHelper?.destroy();
        adjustPositionHelper = null;
        removeAndroidEditorFocusSink(blurFocusSink);
        blurFocusSink = null;
        var parent = element.parentElement;
        while (parent != null) {
            if (parent is UniTextareaElement) {
                val textareaElement = parent;
                val currentView = textareaElement.textareaView?.get();
                if (currentView == this) {
                    textareaElement.textareaView = null;
                }
                break;
            }
            parent = parent.parentElement;
        }
        rootView = null
        editText = null;
        UTSAndroid.destroyInstance(this)
    }

    /**
     * Coalesces several selection updates within one frame into a single posted apply; setting
     * start and then end back to back yields one run that sees both.
     */
    private fun scheduleApplySelectionRequest() {
        val textarea = editText ?: return;
        if (pendingSelectionApply) {
            return;
        }
        pendingSelectionApply = true;
        textarea.post(object : Runnable{
            override fun run() {
                applySelectionRequest();    
            }
        })
    }

    private fun clearSelectionRequest() {
        pendingSelectionStart = -1;
        pendingSelectionEnd = -1;
        pendingCursorPosition = -2;
        pendingSelectionApply = false;
    }

    /**
     * Priority: both start and end give a range, which is ignored when start exceeds end; start
     * alone or end alone places the cursor there; otherwise a cursor of zero or more is placed and
     * -1 moves to the end. The request is always cleared afterwards. For example, start 2 and end
     * 10 on 6 characters select 2..6.
     */
    private fun applySelectionRequest() {
        pendingSelectionApply = false;
        val textarea = editText ?: run {
            clearSelectionRequest();
            return;
        }
        val text = textarea.text ?: run {
            clearSelectionRequest();
            return;
        }
        val textLength = text.length;

        if (pendingSelectionStart >= 0 && pendingSelectionEnd >= 0) {
            if (pendingSelectionStart <= pendingSelectionEnd) {
                val safeStart = Math.min(Math.max(0, pendingSelectionStart), textLength).toInt();
                val safeEnd = Math.min(Math.max(0, pendingSelectionEnd), textLength).toInt();
                textarea.setSelection(safeStart, safeEnd);
            }
            clearSelectionRequest();
            return;
        }

        if (pendingSelectionStart >= 0) {
            applyCursorPosition(pendingSelectionStart);
            clearSelectionRequest();
            return;
        }

        if (pendingSelectionEnd >= 0) {
            applyCursorPosition(pendingSelectionEnd);
            clearSelectionRequest();
            return;
        }

        if (pendingCursorPosition >= 0) {
            applyCursorPosition(pendingCursorPosition);
        } else if (numberEquals(pendingCursorPosition, -1)) {
            textarea.setSelection(textLength);
        }
        clearSelectionRequest();
    }

    /**
     * Clamps into 0..length, so 9 on a 4-character text puts the cursor at 4.
     */
    private fun applyCursorPosition(value: Number) {
        val textarea = editText ?: return;
        val text = textarea.text ?: return;
        val textLength = text.length;
        val safeCursor = Math.min(Math.max(0, value), textLength).toInt();
        textarea.setSelection(safeCursor);
    }

    /**
     * Extra spacing is line height minus text size, floored at zero: 48 against a 32 px font adds
     * 16 px; a line height of 0 restores single spacing.
     */
    private fun applyLineHeight() {
        val textarea = editText ?: return;
        if (lineHeight <= 0) {
            textarea.setLineSpacing(0f, 1f);
            return;
        }
        val fontSize = textarea.textSize;
        val extra = Math.max(0, lineHeight - fontSize).toFloat();
        textarea.setLineSpacing(extra, 1f);
    }

    /**
     * Content height in logical pixels, measured at the EditText's current width.
     */
    private fun calculateContentHeight(): Number {
        val textarea = editText;
        val contentHeight = calculateContentNativeHeightForMeasureWidth(textarea?.width ?: 0);
        val logicalContentHeight = convertAndroidNativePxToLogicalPx(contentHeight, resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
        return Math.max(0, logicalContentHeight);
    }

    /**
     * With a positive width it measures with that exact width and an unspecified height and uses
     * the result if above zero. Otherwise it falls back to the layout's total line height. In auto
     * height with no padding it uses the top of the last line plus one line or text size,
     * whichever is larger, which leaves out the extra spacing below the last line. Further
     * fallbacks are the measured height minus padding, then line count times line height, and the
     * padding is added back at the end.
     */
    private fun calculateContentNativeHeightForMeasureWidth(nativeMeasureWidth: Number): Number {
        val textarea = editText ?: return 0;
        if (nativeMeasureWidth > 0) {
            textarea.measure(
                MeasureSpec.makeMeasureSpec(nativeMeasureWidth.toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            );
            val measuredHeight = textarea.measuredHeight;
            if (measuredHeight > 0) {
                return measuredHeight;
            }
        }

        var contentHeight: Number = 0;
        val layout = textarea.layout;
        if (layout != null && layout.lineCount > 0) {
            contentHeight = layout.getLineTop(layout.lineCount);
            if (textarea.compoundPaddingTop == 0 && textarea.compoundPaddingBottom == 0 && autoHeight) {
                contentHeight = layout.getLineTop(layout.lineCount - 1) + Math.max(textarea.lineHeight, textarea.textSize);
            }
        } else if (textarea.measuredHeight > 0 && nativeMeasureWidth > 0) {
            contentHeight = textarea.measuredHeight - textarea.compoundPaddingTop - textarea.compoundPaddingBottom;
        } else {
            contentHeight = Math.max(1, textarea.lineCount) * Math.max(textarea.lineHeight, textarea.textSize);
        }
        return Math.max(0, Math.max(0, contentHeight) + textarea.compoundPaddingTop + textarea.compoundPaddingBottom);
    }

    /**
     * Auto height reports the content height; otherwise it reports the laid-out view height in
     * logical pixels, or 0 before the first layout.
     */
    private fun resolveTextareaHeight(): Number {
        if (autoHeight) {
            return calculateContentHeight();
        }

        val textarea = editText;
        val measuredHeight = textarea?.height ?: 0;
        if (measuredHeight > 0) {
            return convertAndroidNativePxToLogicalPx(measuredHeight, resolveNativeWindowHeight(), getKeyboardLogicalWindowHeight());
        }
        return 0;
    }

    /**
     * Exactly uses the given height. Without autoHeight it returns 0, leaving the size to the
     * layout spec. With autoHeight it measures the content at the given width, retries at width 0
     * if nothing came back, and caps the result under AtMost: a limit of 200 with content of 260
     * gives 200.
     */
    private fun resolveMeasuredTextareaHeight(res: UniNativeMeasureSpecification): Number {
        val mode = res.heightMode.toString();
        if (mode == "Exactly") {
            return Math.max(0, res.height);
        }
        if (!autoHeight) {
            return 0;
        }
        var measuredHeight = calculateContentNativeHeightForMeasureWidth(res.width);
        if (measuredHeight <= 0) {
            measuredHeight = calculateContentNativeHeightForMeasureWidth(0);
        }
        if (mode == "AtMost" && res.height >= 0) {
            measuredHeight = Math.min(measuredHeight, res.height);
        }
        return Math.max(0, measuredHeight);
    }

    /**
     * setDirty makes the element layout measure again, and the EditText is asked to re-lay out and
     * redraw.
     */
    private fun invalidateTextareaMeasure() {
        element.setDirty();
        val textarea = editText ?: return;
        textarea.requestLayout();
        textarea.invalidate();
    }

    /**
     * Posted so the scroll runs after the new text is laid out; skipped in auto height, where
     * nothing scrolls inside the view.
     */
    private fun ensureCursorVisibleAfterLayout() {
        val textarea = editText ?: return;
        if (autoHeight) return;
        textarea.post(object : Runnable{
            override fun run() {
                scrollCursorIntoView();
            }
        })
    }

    /**
     * Scrolls only as far as needed to show the cursor line. For example, with 100 px of visible
     * content, scrollY 0 and a line spanning 120..160, the bottom 160 exceeds 100, so scrollY
     * becomes 60; the result is then clamped to 0..(layout height minus visible height).
     */
    private fun scrollCursorIntoView() {
        val textarea = editText ?: return;
        if (destroyed || autoHeight) return;
        val layout = textarea.layout ?: return;

        val selectionEnd = textarea.selectionEnd;
        val textLength = textarea.text?.length ?: 0;
        val safeCursor = Math.min(Math.max(0, if (selectionEnd >= 0) selectionEnd else (textLength)), textLength).toInt();
        val line = layout.getLineForOffset(safeCursor);
        val lineTop = layout.getLineTop(line);
        val lineBottom = layout.getLineBottom(line);
        val contentHeight = textarea.height - textarea.compoundPaddingTop - textarea.compoundPaddingBottom;
        if (contentHeight <= 0) return;

        var nextScrollY = textarea.scrollY;
        if (lineBottom - nextScrollY > contentHeight) {
            nextScrollY = lineBottom - contentHeight;
        } else if (lineTop < nextScrollY) {
            nextScrollY = lineTop;
        }

        val maxScrollY = Math.max(0, layout.height - contentHeight);
        val clampedScrollY = Math.min(Math.max(0, nextScrollY), maxScrollY).toInt();
        if (clampedScrollY != textarea.scrollY) {
            textarea.scrollTo(textarea.scrollX, clampedScrollY);
        }
    }

    /**
     * Inside a batch this only marks the refresh as pending. Until the autoHeight prop arrives it
     * does nothing; otherwise it updates the height and then reports a linechange.
     */
    private fun refreshTextareaHeightForTextLayoutChange() {
        if (isBatchUpdating) {
            pendingBatchHeightRefresh = true;
            return;
        }
        if (!hasReceivedAutoHeightProp) return;

        updateTextareaHeight();
        dispatchLineChange();
    }

    /**
     * In auto height, once the content fits within the height (with 1 px tolerance), the scroll
     * resets to the top so no line is left scrolled out of view.
     */
    private fun resetTextareaScrollIfContentFits(height: Number) {
        val textarea = editText ?: return;
        if (!autoHeight) return;
        val contentHeight = calculateContentHeight();
        if (contentHeight <= height + 1) {
            textarea.scrollTo(0, 0);
        }
    }

    /**
     * Invalidation comes before the scroll reset; the resolved height is otherwise used only in
     * the trace.
     */
    private fun updateTextareaHeight() {
        val height = resolveTextareaHeight();
        trace("updateTextareaHeight resolved=" + height.toString(10) + " autoHeight=" + autoHeight.toString() + " lineCount=" + (editText?.lineCount ?: -1).toString() + " nativeLineHeight=" + (editText?.lineHeight ?: -1).toString())
        invalidateTextareaMeasure();
        resetTextareaScrollIfContentFits(height);
    }

    /**
     * The only caller, the text watcher, passes composing as false.
     */
    private fun dispatchInput(value: String, cursor: Number, composing: Boolean) {
        val payload = UTSJSONObject();
        payload.set("value", value);
        payload.set("cursor", cursor);
        payload.set("composing", composing);
        element.dispatchEvent(UniNativeViewEvent(
            type = "input",
            detail = payload,
        ));
    }

    /**
     * height is the keyboard height at dispatch time, possibly 0 when the 180 ms timeout fired
     * first.
     */
    private fun dispatchFocus(height: Number, value: String) {
        val payload = UTSJSONObject();
        payload.set("height", height);
        payload.set("value", value);
        element.dispatchEvent(UniNativeViewEvent(
            type = "focus",
            detail = payload,
        ));
    }

    private fun dispatchBlur(value: String, cursor: Number) {
        val payload = UTSJSONObject();
        payload.set("value", value);
        payload.set("cursor", cursor);
        element.dispatchEvent(UniNativeViewEvent(
            type = "blur",
            detail = payload,
        ));
    }

    private fun dispatchChange(value: String) {
        val payload = UTSJSONObject();
        payload.set("value", value);
        element.dispatchEvent(UniNativeViewEvent(
            type = "change",
            detail = payload,
        ));
    }

    private fun dispatchConfirm(value: String) {
        val payload = UTSJSONObject();
        payload.set("value", value);
        element.dispatchEvent(UniNativeViewEvent(
            type = "confirm",
            detail = payload,
        ));
    }

    private fun dispatchKeyboardHeightChange(height: Number, duration: Number) {
        val payload = UTSJSONObject();
        payload.set("height", height);
        payload.set("duration", duration);
        element.dispatchEvent(UniNativeViewEvent(
            type = "keyboardheightchange",
            detail = payload,
        ));
    }

    /**
     * Reports the EditText's line count and the content height in logical pixels.
     */
    private fun dispatchLineChange() {
        val textarea = editText ?: return;
        val lineCount = textarea.lineCount;
        val height = calculateContentHeight();
        trace("dispatchLineChange lineCount=" + lineCount.toString() + " height=" + height.toString(10))
        val payload = UTSJSONObject();
        payload.set("lineCount", lineCount);
        payload.set("height", height);
        element.dispatchEvent(UniNativeViewEvent(
            type = "linechange",
            detail = payload,
        ));
    }
}
