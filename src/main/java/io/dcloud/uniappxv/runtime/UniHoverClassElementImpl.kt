/*
 * Applies a per-element hover style map to the native view while a touch is held, then puts back
 * the earlier values. handleMotionEvent drives two Runnables through a main-looper handler:
 * touchstart schedules hoverStartTask, leaving the element cancels or undoes it, and touchend or
 * touchcancel schedules restoreTask. hoverStartTask calls backupAndUpdateStyle, which records the
 * current native values in backupStyles before it writes the hover values. restoreTask calls
 * restoreStyle, which writes those values back and clears the backup. hoverActive and touchMoved
 * are the shared state that keeps the start and restore steps from running twice in one press.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

open class UniHoverClassElementImpl: UniElementImpl(), UniHoverClassElement {
    /**
     * Set only through hover(). While it is false, handleMotionEvent ignores every gesture and the
     * hover-class attribute reads as "none".
     */
    private var hoverEnabled: Boolean = false
    /**
     * Maps a property id to its hover value. A null map also turns off hover handling in
     * handleMotionEvent.
     */
    internal var hoverStyles: Map<Int, Any?>? = null
    /**
     * Holds the native values captured just before the hover values were written. It is non-null
     * from backupAndUpdateStyle until restoreStyle or destroy clears it, and backupAndUpdateStyle
     * uses this to detect an earlier hover that was never restored.
     */
    private var backupStyles: Map<Int, Any?>? = null
    /**
     * True from hoverStartTask until restoreTask runs. It guards both tasks, so the styles are
     * applied and restored once per press.
     */
    private var hoverActive: Boolean = false
    /**
     * Set once the finger leaves the element's visible bounds. After that, the delayed start does
     * nothing and touchend or touchcancel schedule no restore.
     */
    private var touchMoved: Boolean = false
    /**
     * Milliseconds from touchstart until the hover styles are applied. A touch released sooner
     * never shows hover: a 30 ms tap cancels the task that was posted for 50 ms.
     */
    private var hoverStartDelay: Int = 50
    /**
     * Milliseconds the hover styles stay after release. With the defaults, a 200 ms press shows
     * hover from 50 ms to 600 ms.
     */
    private var hoverStayDelay: Int = 400
    private var stopPropagationFlag: Boolean = false
    /**
     * Bound to the main looper, so both hover tasks run on the main thread and removeCallbacks can
     * cancel them by identity.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reused for every touchmove instead of allocating a new Rect each time.
     */
    private val visibleRect = Rect()
    /**
     * Posted by touchstart. It skips if the finger has already left or hover is already on.
     */
    private val hoverStartTask = Runnable {
        if (touchMoved || hoverActive) return@Runnable
        hoverActive = true
        backupAndUpdateStyle()
    }
    /**
     * Runs after the stay delay once the finger is released, or directly when the finger leaves
     * the element. It does nothing unless hover is active.
     */
    private val restoreTask = Runnable {
        if (!hoverActive) return@Runnable
        hoverActive = false
        restoreStyle()
    }

    /**
     * Read-only view of the hover-stop-propagation flag for other code in this module.
     */
    internal val stopPropagation: Boolean
        get() = stopPropagationFlag

    override fun setHoverStyles(style: Map<Int, Any?>?) {
        if (style == null) {
            hoverStyles = null
            return
        }
        hoverStyles = style
    }

    fun getHoverStyles(): Map<Int, Any?>? {
        return hoverStyles
    }

    // key is a native style property id
    open fun setNativeStyleValue(key: Int, value: Any?) {
        // Routes one property id to the matching native setter and ignores any id not listed. Most
        // branches return silently when there is no native view. Values are converted first: radii
        // parse to a float with 0 as the fallback, colors fall back to 0, and opacity falls back
        // to 1.
        when (key) {
            // These ids are passed through unchanged to the generic setStyleAny.
            66, 67, 84, 85, 86, 88, 89, 90, 91, 92, 112 -> {
                val impl = this.nativeView ?: return
                impl.setStyleAny(key, value)
            }
            49 -> {
                val impl = this.nativeView ?: return
                val zIndex = ValueHelper.getInt(value)
                impl.zIndex(zIndex)
            }
            50 -> {
                // Unlike the other branches, display goes through setStyleDisplay and does not
                // require a native view here.
                val display = UniCSSDisplayType.from(value)
                this.setStyleDisplay(display)
            }
            53 -> {
                val overflow = UniNativeOverflowType.from(value)
                val impl = this.nativeView ?: return
                impl.overflow(overflow)
            }
            52 -> {
                val visibility = UniCSSVisibilityType.from(value)
                val impl = this.nativeView ?: return
                impl.visibility(visibility)
            }
            57 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0f)
                val impl = this.nativeView ?: return
                impl.borderRadius(radius)
            }
            59 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0f)
                val impl = this.nativeView ?: return
                impl.borderRadiusTopLeft(radius)
            }
            60 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0f)
                val impl = this.nativeView ?: return
                impl.borderRadiusTopRight(radius)
            }
            54 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0f)
                val impl = this.nativeView ?: return
                impl.borderRadiusBottomLeft(radius)
            }
            55 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0f)
                val impl = this.nativeView ?: return
                impl.borderRadiusBottomRight(radius)
            }
            58 -> {
                // Border color accepts a per-side object, a packed Int, or anything valueToColor
                // converts. Border style at id 25 follows the same three-way pattern.
                if (value is UniNativeBorderColors) {
                    val impl = this.nativeView ?: return
                    impl.borderColor(value)
                    return
                }
                if (value is Int) {
                    val impl = this.nativeView ?: return
                    impl.borderColor(value)
                    return
                }
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.borderColor(color)
            }
            56 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.borderColorTop(color)
            }
            61 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.borderColorLeft(color)
            }
            62 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.borderColorBottom(color)
            }
            63 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.borderColorRight(color)
            }
            25 -> {
                if (value is UniNativeBorderStyles) {
                    val impl = this.nativeView ?: return
                    impl.borderStyle(value)
                    return
                }
                if (value is Int) {
                    val impl = this.nativeView ?: return
                    impl.borderStyle(value)
                    return
                }
                val impl = this.nativeView ?: return
                val style = UniNativeBorderStyle.from(value)
                impl.borderStyle(style)
            }
            28 -> {
                val impl = this.nativeView ?: return
                val style = UniNativeBorderStyle.from(value)
                impl.borderStyleTop(style)
            }
            37 -> {
                val impl = this.nativeView ?: return
                val style = UniNativeBorderStyle.from(value)
                impl.borderStyleLeft(style)
            }
            34 -> {
                val impl = this.nativeView ?: return
                val style = UniNativeBorderStyle.from(value)
                impl.borderStyleBottom(style)
            }
            31 -> {
                val impl = this.nativeView ?: return
                val style = UniNativeBorderStyle.from(value)
                impl.borderStyleRight(style)
            }
            23 -> {
                // Each shorthand branch splits one parsed border into its style and color and sets
                // both on the same side.
                val border = UniNativeBorder.from(value)
                val impl = this.nativeView ?: return
                impl.borderStyle(border.style)
                impl.borderColor(border.color)
            }
            26 -> {
                val border = UniNativeBorder.from(value)
                val impl = this.nativeView ?: return
                impl.borderStyleTop(border.style)
                impl.borderColorTop(border.color)
            }
            35 -> {
                val border = UniNativeBorder.from(value)
                val impl = this.nativeView ?: return
                impl.borderStyleLeft(border.style)
                impl.borderColorLeft(border.color)
            }
            29 -> {
                val border = UniNativeBorder.from(value)
                val impl = this.nativeView ?: return
                impl.borderStyleRight(border.style)
                impl.borderColorRight(border.color)
            }
            32 -> {
                val border = UniNativeBorder.from(value)
                val impl = this.nativeView ?: return
                impl.borderStyleBottom(border.style)
                impl.borderColorBottom(border.color)
            }
            94 -> {
                val boxShadow = UniNativeBoxShadow.from(value)
                val impl = this.nativeView ?: return
                impl.boxShadow(boxShadow)
            }
            93 -> {
                val alpha = ValueHelper.getFloat(value, 1f)
                val impl = this.nativeView ?: return
                impl.opacity(alpha)
            }
            95 -> {
                val pointerEvents = UniNativePointerEventType.from(value)
                val impl = this.nativeView ?: return
                impl.pointerEvents(pointerEvents)
            }
            64 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.backgroundColor(color)
            }
            65 -> {
                val impl = this.nativeView ?: return
                val color = ValueHelper.valueToColor(value, 0)
                impl.backgroundColor(color)
            }
        }
    }

    /**
     * For each hover entry, reads the current native value, stores it in backupStyles, and then
     * writes the hover value. The read must come before the write, or restoring would bring back
     * the hover value. Afterwards it asks the native bridge, on the DOM thread, to back up and
     * update the element.
     */
    override fun backupAndUpdateStyle() {
        // Restores first if an earlier backup is still held, so the new backup records the
        // original values rather than hover values left from the last press.
        if (backupStyles != null) {
            restoreStyle()
        }
        backupStyles = utsMapOf()
        val styles = hoverStyles
        if (styles != null) {
            for ((prop, value) in styles) {
                val backupValue = getNativeStyleValue(prop)
                backupStyles?.put(prop, backupValue)
                setNativeStyleValue(prop, value)
            }
        }
        ThreadManager.runOnDom {
            backupElementStyle(this@UniHoverClassElementImpl)
        }
    }

    /**
     * Writes each backed-up value back through setNativeStyleValue, including nulls recorded when
     * no native view existed. It then asks the bridge to restore the element on the DOM thread and
     * clears the backup, so a later backupAndUpdateStyle does not restore a second time.
     */
    override fun restoreStyle() {
        backupStyles?.forEach { (prop, value) ->
            setNativeStyleValue(prop, value)
        }
        ThreadManager.runOnDom {
            restoreElementStyle(this@UniHoverClassElementImpl)
        }
        backupStyles = null
    }

    /**
     * Returns null when there is no native view, and that null is what gets backed up.
     */
    open fun getNativeStyleValue(key: Int): Any? {
        return this.nativeView?.getStyleAny(key)
    }
    
    internal fun handleMotionEvent(gestureType: String, event: MotionEvent?) {
        // Does nothing unless hover is enabled and hoverStyles is set.
        if (!hoverEnabled || hoverStyles == null) {
            return
        }
        when (gestureType) {
            "touchstart" -> {
                touchMoved = false
                // Clearing both pending tasks cancels a restore still waiting from the previous
                // release. The start task then sees hoverActive and skips, so hover stays on
                // instead of flickering off.
                uiHandler.removeCallbacks(hoverStartTask)
                uiHandler.removeCallbacks(restoreTask)
                uiHandler.postDelayed(hoverStartTask, hoverStartDelay.toLong())
            }
            "touchmove" -> {
                // Only the first exit from the element is handled, and a null event carries no
                // position to test.
                if (touchMoved || event == null) return
                val currentRect = visibleRect
                this.getGlobalVisibleRect(currentRect)
                // Raw coordinates are screen-based, which matches the global visible rect.
                if (!currentRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    uiHandler.removeCallbacks(hoverStartTask)
                    if (hoverActive) {
                        // Restores immediately rather than waiting for the stay delay.
                        restoreTask.run()
                    }
                    touchMoved = true
                }
            }
            "touchend",
            "touchcancel" -> {
                // Once the finger has left the element, the restore has already run and nothing is
                // pending.
                if (touchMoved) {
                    return
                }
                // Cancels a start that has not fired yet. If hover is showing, it stays for
                // hoverStayDelay before restoreTask removes it.
                uiHandler.removeCallbacks(hoverStartTask)
                if (hoverActive) {
                    uiHandler.postDelayed(restoreTask, hoverStayDelay.toLong())
                }
            }
        }
    }

    /**
     * Reports id, flatten and the three hover attributes to the callback in a fixed order.
     */
    override fun queryIdAttribute(function: (String, Any?) -> Unit) {
        function("id", id)
        function("flatten", getAnyAttribute("flatten"))
        function("hover-stop-propagation", getAnyAttribute("hover-stop-propagation"))
        function("hover-start-time", getAnyAttribute("hover-start-time"))
        function("hover-stay-time", getAnyAttribute("hover-stay-time"))
    }

    /**
     * hover-class answers "none" while hover is disabled and otherwise returns the style map,
     * which may be null. flatten reads false when there is no native view. Other keys go to the
     * superclass.
     */
    override fun getAnyAttribute(key: String): Any? {
        when(key) {
            "hover-class" -> {
                if (!hoverEnabled) {
                    return "none"
                }
                return getHoverStyles()
            }
            "flatten" -> {
                val impl = this.nativeView
                if (impl == null) {
                    return false
                }
                return impl.isFlatten()
            }
            "hover-stop-propagation" -> {
                return stopPropagationFlag
            }
            "hover-start-time" -> {
                return hoverStartDelay
            }
            "hover-stay-time" -> {
                return hoverStayDelay
            }
        }
        return super.getAnyAttribute(key)
    }

    /**
     * Consumes the three hover attributes and returns true. The fallbacks 50 and 400 match the
     * field initializers. Other keys are left to the superclass.
     */
    override fun setAttrProp(key: String, value: Any?): Boolean {
        when(key) {
            "hover-stop-propagation" -> {
                this.hoverStopPropagation(ValueHelper.toBoolean(value))
                return true
            }
            "hover-start-time" -> {
                this.hoverStartTime(ValueHelper.getInt(value, 50))
                return true
            }
            "hover-stay-time" -> {
                this.hoverStayTime(ValueHelper.getInt(value, 400))
                return true
            }
        }
        return super.setAttrProp(key, value)
    }

    override fun hover(value: Boolean) {
        hoverEnabled = value
    }

    /**
     * toInt truncates fractions, so 120.7 becomes 120 ms.
     */
    override fun hoverStartTime(value: Number) {
        hoverStartDelay = value.toInt()
    }

    override fun hoverStayTime(value: Number) {
        hoverStayDelay = value.toInt()
    }

    override fun hoverStopPropagation(value: Boolean) {
        stopPropagationFlag = value
    }

    /**
     * Drops every pending hover task so none fires on a destroyed element, and discards the backup
     * without writing it back.
     */
    override fun destroy() {
        super.destroy()
        uiHandler.removeCallbacksAndMessages(null)
        backupStyles = null
    }
    
    companion object {
        /**
         * Both bridge calls identify the element by its native pointer and run inside
         * ThreadManager.runOnDom.
         */
        private fun backupElementStyle(element: UniHoverClassElementImpl) {
            Bridge.backupAndUpdateElementStyle(element.getNativePtr())
        }
        private fun restoreElementStyle(element: UniHoverClassElementImpl) {
            Bridge.restoreElementStyle(element.getNativePtr())
        }
    }
}
