/*
 * Turns an Android MotionEvent into touch data in one of two forms: a UniTouchEvent with touch
 * lists, or records written into float arrays in place. Both forms follow the same rules per type.
 * A touchcancel lists up to 10 pointers as changed and none as touches. A touchend lists the
 * lifted pointer as changed and the rest as touches. A touchstart or longpress lists the acting
 * pointer as changed and all pointers as touches. A touchmove marks as changed each pointer whose
 * page position moved since the last move. The caller keeps the previous touches between calls and
 * passes them back in.
 */
package io.dcloud.uniappxv

import android.view.MotionEvent
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray

internal object TouchEventUtils {
  // Floats per touch record: identifier, clientX, clientY, pageX, pageY, screenX, screenY, force.
  private const val UNI_TOUCH_STRIDE = 8

  // Changed touches are stored after this many touch records in the output array.
  private const val MAX_TOUCH_CHANGED_COUNT = 10

  /**
   * previousTouches is both read and rewritten: only touchmove refills it, touchcancel and
   * touchend empty it, and touchstart and longpress leave it as it was. The two cache lists are
   * reused across calls, so they are cleared on entry and again before returning.
   */
  fun buildTouchEvent(
    type: String,
    event: MotionEvent,
    previousTouches: MutableList<UniTouch>,
    touchesCache: ArrayList<UniTouch>,
    changedTouchesCache: ArrayList<UniTouch>,
    windowLeft: Int,
    windowTop: Int,
    rootLeft: Float,
    rootTop: Float,
    rootScreenLeft: Float,
    rootScreenTop: Float,
  ): UniTouchEvent {
    touchesCache.clear()
    changedTouchesCache.clear()

    val actionIndex = event.actionIndex
    when (type) {
      "touchcancel" -> {
        previousTouches.clear()
        // Only the first 10 pointers are reported, and the touches list stays empty for a cancel.
        for (i in 0 until minOf(event.pointerCount, 10)) {
          changedTouchesCache.add(
            createTouch(
              event,
              i,
              windowLeft,
              windowTop,
              rootLeft,
              rootTop,
              rootScreenLeft,
              rootScreenTop
            )
          )
        }
      }

      "touchend" -> {
        previousTouches.clear()
        changedTouchesCache.add(
          createTouch(
            event,
            actionIndex,
            windowLeft,
            windowTop,
            rootLeft,
            rootTop,
            rootScreenLeft,
            rootScreenTop
          )
        )
        // The lifted pointer is left out of touches: with two fingers and actionIndex 1, pointer 0
        // goes to touches and pointer 1 to changedTouches.
        for (i in 0 until event.pointerCount) {
          if (i == actionIndex) continue
          touchesCache.add(
            createTouch(
              event,
              i,
              windowLeft,
              windowTop,
              rootLeft,
              rootTop,
              rootScreenLeft,
              rootScreenTop
            )
          )
        }
      }

      else -> {
        // Only the pointer at actionIndex counts as changed here, even if others also moved.
        if (type == "touchstart" || type == "longpress") {
          changedTouchesCache.add(
            createTouch(
              event,
              actionIndex,
              windowLeft,
              windowTop,
              rootLeft,
              rootTop,
              rootScreenLeft,
              rootScreenTop
            )
          )
        }
        for (i in 0 until event.pointerCount) {
          touchesCache.add(
            createTouch(
              event,
              i,
              windowLeft,
              windowTop,
              rootLeft,
              rootTop,
              rootScreenLeft,
              rootScreenTop
            )
          )
        }
        // A pointer is changed when previousTouches has no entry with its identifier or when its
        // pageX or pageY differs; a pointer at the same page position is left out.
        if (type == "touchmove") {
          for (touch in touchesCache) {
            val pointerId = touch.identifier
            val previousTouch = previousTouches.firstOrNull { it.identifier == pointerId }
            if (previousTouch == null || touch.pageX != previousTouch.pageX || touch.pageY != previousTouch.pageY) {
              changedTouchesCache.add(touch)
            }
          }
          // Replaced only after the comparison, so the next touchmove compares against this event.
          previousTouches.clear()
          previousTouches.addAll(touchesCache)
        }
      }
    }

    val event = UniTouchEvent(type, UTSArray.fromNative(touchesCache), UTSArray.fromNative(changedTouchesCache))
    touchesCache.clear()
    changedTouchesCache.clear()
    return event
  }

  /**
   * Each record takes 8 floats. Touches go at float 0 onward. Changed touches go at float 80
   * (MAX_TOUCH_CHANGED_COUNT times UNI_TOUCH_STRIDE) onward. outPrevious holds outPreviousSize
   * earlier records and is only overwritten on touchmove. The caller must pass the returned
   * previousSize back as outPreviousSize next time. Example: changed record 2 starts at 80 + 2 * 8
   * = 96.
   */
  fun fillTouchArrays(
    type: String,
    event: MotionEvent,
    outPrevious: FloatArray,
    outPreviousSize: Int,
    outCurrent: FloatArray,
    windowLeft: Int,
    windowTop: Int,
    rootLeft: Float,
    rootTop: Float,
    rootScreenLeft: Float,
    rootScreenTop: Float,
  ): TouchArrays {
    val actionIndex = event.actionIndex
    var touchesCount: Int
    var changedCount: Int
    var newPreviousSize = outPreviousSize
    when (type) {
      "touchcancel" -> {
        // Same 10-pointer cap as buildTouchEvent; the records fill changed positions 0 to count -
        // 1.
        val count = minOf(event.pointerCount, 10)
        changedCount = 0
        for (i in 0 until count) {
          fillTouchArray(
            event,
            i,
            outCurrent,
            changedCount,
            MAX_TOUCH_CHANGED_COUNT * UNI_TOUCH_STRIDE,
            windowLeft,
            windowTop,
            rootLeft,
            rootTop,
            rootScreenLeft,
            rootScreenTop
          )
          changedCount++
        }
        touchesCount = 0
        newPreviousSize = 0
      }

      "touchend" -> {
        // fillTouchArray returns the outIndex it was given, so writing at position 0 and adding 1
        // gives a changed count of 1.
        changedCount = fillTouchArray(
          event,
          actionIndex,
          outCurrent,
          0,
          MAX_TOUCH_CHANGED_COUNT * UNI_TOUCH_STRIDE,
          windowLeft,
          windowTop,
          rootLeft,
          rootTop,
          rootScreenLeft,
          rootScreenTop
        ) + 1
        touchesCount = 0
        for (i in 0 until event.pointerCount) {
          if (i == actionIndex) continue
          // touchesCount is both write position and count, so the remaining pointers are packed
          // with no gap where the lifted one was.
          fillTouchArray(
            event,
            i,
            outCurrent,
            touchesCount,
            0,
            windowLeft,
            windowTop,
            rootLeft,
            rootTop,
            rootScreenLeft,
            rootScreenTop
          )
          touchesCount++
        }
        newPreviousSize = 0
      }

      else -> {
        changedCount = if (type == "touchstart" || type == "longpress") {
          fillTouchArray(
            event,
            actionIndex,
            outCurrent,
            0,
            MAX_TOUCH_CHANGED_COUNT * UNI_TOUCH_STRIDE,
            windowLeft,
            windowTop,
            rootLeft,
            rootTop,
            rootScreenLeft,
            rootScreenTop
          ) + 1
        } else {
          0
        }
        val pointerCount = event.pointerCount
        touchesCount = 0
        for (i in 0 until pointerCount) {
          fillTouchArray(
            event,
            i,
            outCurrent,
            touchesCount,
            0,
            windowLeft,
            windowTop,
            rootLeft,
            rootTop,
            rootScreenLeft,
            rootScreenTop
          )
          touchesCount++
        }
        // Overrides the count set above: for touchmove the changed region is rebuilt from the
        // touches just written.
        if (type == "touchmove") {
          changedCount = 0
          for (i in 0 until touchesCount) {
            val currentBase = i * UNI_TOUCH_STRIDE
            val identifier = outCurrent[currentBase]
            var previousIndex = -1
            // Linear search by identifier stored as a float; the first match wins.
            for (j in 0 until outPreviousSize) {
              if (outPrevious[j * UNI_TOUCH_STRIDE] == identifier) {
                previousIndex = j
                break
              }
            }
            val previousBase = previousIndex * UNI_TOUCH_STRIDE
            // Offsets 3 and 4 hold pageX and pageY. The && stops before any read when no match was
            // found, so the negative previousBase is never used as an index.
            val samePosition =
              previousIndex >= 0 && outCurrent[currentBase + 3] == outPrevious[previousBase + 3] && outCurrent[currentBase + 4] == outPrevious[previousBase + 4]
            if (!samePosition) {
              // Copies the whole 8-float record into the next free changed slot after the ones
              // already copied.
              System.arraycopy(
                outCurrent,
                currentBase,
                outCurrent,
                MAX_TOUCH_CHANGED_COUNT * UNI_TOUCH_STRIDE + changedCount * UNI_TOUCH_STRIDE,
                UNI_TOUCH_STRIDE
              )
              changedCount++
            }
          }
          if (touchesCount > 0) {
            // Only the first touchesCount records are copied; anything beyond them in outPrevious
            // lies outside the new previousSize.
            System.arraycopy(outCurrent, 0, outPrevious, 0, touchesCount * UNI_TOUCH_STRIDE)
          }
          newPreviousSize = touchesCount
        } else {
          // touchstart and longpress keep the previous set as it was.
          newPreviousSize = outPreviousSize
        }
      }
    }
    return TouchArrays(touchesCount, changedCount, newPreviousSize)
  }

  /**
   * x and y are the pointer position minus the root offset. clientX and clientY pass them through
   * value2dip. pageX and pageY add rootScreenLeft and rootScreenTop to those results. screenX and
   * screenY convert x plus windowLeft and y plus windowTop. Example: getX 150, rootLeft 50 and
   * windowLeft 20 give x = 100, clientX = value2dip(100) and screenX = value2dip(120).
   */
  private fun createTouch(
    event: MotionEvent,
    index: Int,
    windowLeft: Int,
    windowTop: Int,
    rootLeft: Float,
    rootTop: Float,
    rootScreenLeft: Float,
    rootScreenTop: Float,
  ): UniTouch {
    val x = event.getX(index) - rootLeft
    val y = event.getY(index) - rootTop
    val clientX = ValueHelper.value2dip(x)
    val clientY = ValueHelper.value2dip(y)
    val screenX = ValueHelper.value2dip(x + windowLeft)
    val screenY = ValueHelper.value2dip(y + windowTop)
    return UniTouch().apply {
      this.clientX = clientX
      this.clientY = clientY
      pageX = rootScreenLeft + clientX
      pageY = rootScreenTop + clientY
      this.screenX = screenX
      this.screenY = screenY
      // The pointer id, not the index, is the identifier, since a finger's index can shift between
      // events while its id stays.
      identifier = event.getPointerId(index).toFloat()
      force = event.getPressure(index)
    }
  }

  /**
   * Writes createTouch's values into out at base = outOffset + outIndex * 8, in the order listed
   * at UNI_TOUCH_STRIDE, and returns outIndex unchanged.
   */
  private fun fillTouchArray(
    event: MotionEvent,
    index: Int,
    out: FloatArray,
    outIndex: Int,
    outOffset: Int,
    windowLeft: Int,
    windowTop: Int,
    rootLeft: Float,
    rootTop: Float,
    rootScreenLeft: Float,
    rootScreenTop: Float,
  ): Int {
    val x = event.getX(index) - rootLeft
    val y = event.getY(index) - rootTop
    val clientX = ValueHelper.value2dip(x)
    val clientY = ValueHelper.value2dip(y)
    val screenX = ValueHelper.value2dip(x + windowLeft)
    val screenY = ValueHelper.value2dip(y + windowTop)
    val base = outOffset + outIndex * UNI_TOUCH_STRIDE
    out[base] = event.getPointerId(index).toFloat()
    out[base + 1] = clientX
    out[base + 2] = clientY
    out[base + 3] = rootScreenLeft + clientX
    out[base + 4] = rootScreenTop + clientY
    out[base + 5] = screenX
    out[base + 6] = screenY
    out[base + 7] = event.getPressure(index)
    return outIndex
  }
}

// Counts written by fillTouchArrays: touches, changed touches, and the touches kept for the next move.
internal data class TouchArrays(val touchesCount: Int, val changedCount: Int, val previousSize: Int)
