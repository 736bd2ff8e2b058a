/*
 * Converts an Android MotionEvent into a UniTouchEvent. createTouch maps one pointer to dip
 * coordinates relative to the parent view's screen position, with page values shifted by the host
 * padding. createTouchEvent decides which pointers go into touches and which into changedTouches.
 */
package io.dcloud.uniappxv

import android.os.Build
import android.view.MotionEvent
import android.view.ViewGroup
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray

internal object TouchEventFactory {
    fun createTouch(
        event: MotionEvent,
        index: Int,
        viewLocationOnScreen: IntArray,
        hostLeftPadding: Float,
        hostTopPadding: Float
    ): UniTouch {
        val id = event.getPointerId(index)
        val rawX: Float
        val rawY: Float

        // Before Android Q there is no per-pointer raw position. It is derived by adding the
        // primary pointer's raw-minus-local offset. Example: rawX 500 and x 100 give an offset of
        // 400, so a pointer with getX 150 maps to 550.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rawX = event.getRawX(index)
            rawY = event.getRawY(index)
        } else {
            val offsetX = event.rawX - event.x
            val offsetY = event.rawY - event.y
            rawX = event.getX(index) + offsetX
            rawY = event.getY(index) + offsetY
        }

        val t = UniTouch()
        t.identifier = id
        // Client coordinates are screen position minus the parent view's screen origin, converted
        // to dip.
        t.clientX = ValueHelper.value2dip(rawX - viewLocationOnScreen[0])
        t.clientY = ValueHelper.value2dip(rawY - viewLocationOnScreen[1])
        t.pageX = t.clientX!!.toFloat() + hostLeftPadding
        t.pageY = t.clientY!!.toFloat() + hostTopPadding
        t.screenX = ValueHelper.value2dip(rawX)
        t.screenY = ValueHelper.value2dip(rawY)
        return t
    }

    fun createTouchEvent(
        type: String,
        event: MotionEvent,
        parentView: ViewGroup,
        hostLeftPadding: Float,
        hostTopPadding: Float
    ): UniTouchEvent {
        val touchList = UTSArray<UniTouch>()
        val changedTouches = UTSArray<UniTouch>()
        val view = parentView
        val offset = IntArray(2)
        view.getLocationOnScreen(offset)

        // actionIndex is the pointer whose state changed in this event.
        val atualIndex = event.actionIndex
        val isUpOrCancel = type == "touchend" || type == "touchcancel"

        // On end or cancel the lifting pointer appears only in changedTouches. Example: with two
        // pointers and index 1 lifting, changedTouches holds pointer 1 and touches holds pointer
        // 0.
        if (isUpOrCancel) {
            // 对于 MotionEvent，当 actionMasked == ACTION_UP/ACTION_POINTER_UP 时，
            // pointerCount 仍包含所有按下的指针数量，并且 getX(i)/getY(i) 仍可用。
            changedTouches.add(createTouch(event, atualIndex, offset, hostLeftPadding, hostTopPadding))

            val pointerCount = event.pointerCount
            for (i in 0 until pointerCount) {
                if (i != atualIndex) {
                    touchList.add(createTouch(event, i, offset, hostLeftPadding, hostTopPadding))
                }
            }
        } else {
            // 其余事件：actionIndex 对应的触点放入 changedTouches，事件中的所有触点放入 touches
            changedTouches.add(createTouch(event, atualIndex, offset, hostLeftPadding, hostTopPadding))
            val pointerCount = event.pointerCount
            for (i in 0 until pointerCount) {
                touchList.add(createTouch(event, i, offset, hostLeftPadding, hostTopPadding))
            }
        }

        return UniTouchEvent(
            type = type,
            touches = touchList,
            changedTouches = changedTouches
        )
    }
}
