/*
 * copyFrom captures the pointers and header fields of a MotionEvent into preallocated, reusable
 * buffers, and toMotionEvent later rebuilds them as an ACTION_CANCEL event. Each copyFrom
 * overwrites the previous snapshot, and pointers beyond ten are dropped.
 */
package io.dcloud.uniappxv;

import android.view.MotionEvent;

/**
 * 可复用的触摸事件快照类。
 * 支持多指事件的信息保存，并可据此生成取消事件。
 */
public final class PointerEventSnapshot {
   /**
    * Fixed capacity of both arrays; copyFrom never writes more slots than this.
    */
   private static final int MAX_POINTERS = 10;
   public final MotionEvent.PointerProperties[] pointerProperties;
   public final MotionEvent.PointerCoords[] pointerCoords;
   public int pointerCount;
   public long downTime;
   public long eventTime;
   public int metaState;
   public int buttonState;
   public float xPrecision;
   public float yPrecision;
   public int deviceId;
   public int edgeFlags;
   public int source;
   public int flags;

   public PointerEventSnapshot() {
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[MAX_POINTERS];
      for (int index = 0; index < MAX_POINTERS; ++index) {
         properties[index] = new MotionEvent.PointerProperties();
      }
      this.pointerProperties = properties;

      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[MAX_POINTERS];
      for (int index = 0; index < MAX_POINTERS; ++index) {
         coords[index] = new MotionEvent.PointerCoords();
      }
      this.pointerCoords = coords;

      this.xPrecision = 1.0F;
      this.yPrecision = 1.0F;
   }

   public final MotionEvent toMotionEvent() {
      int count = this.pointerCount;
      // With no pointers captured, as in a fresh instance, there is no event to build and null is
      // returned. An event from MotionEvent.obtain comes from a pool and is meant to be recycled
      // by its user.
      if (count > 0) {
         return MotionEvent.obtain(this.downTime, this.eventTime, MotionEvent.ACTION_CANCEL, count,
               this.pointerProperties, this.pointerCoords, this.metaState, this.buttonState,
               this.xPrecision, this.yPrecision, this.deviceId, this.edgeFlags, this.source, this.flags);
      }
      return null;
   }

   public final void copyFrom(MotionEvent src) {
      // 抬起的那根手指不计入快照
      int skippedIndex;
      if (src.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
         skippedIndex = src.getActionIndex();
      } else {
         // -1 matches no index, so ACTION_UP and other actions keep every pointer.
         skippedIndex = -1;
      }

      // Leaves room for all pointers except a lifted one, capped at ten; e.g. three pointers with
      // a pointer-up at index 1 give limit 2, and index 2 lands in slot 1.
      int limit = Math.min(src.getPointerCount() - (skippedIndex >= 0 ? 1 : 0), MAX_POINTERS);
      int total = src.getPointerCount();
      int copied = 0;

      for (int index = 0; index < total; ++index) {
         if (index != skippedIndex) {
            if (copied >= limit) {
               break;
            }

            src.getPointerProperties(index, this.pointerProperties[copied]);
            src.getPointerCoords(index, this.pointerCoords[copied]);
            ++copied;
         }
      }

      // Only the first copied slots are valid; older entries past this count stay in place but are
      // ignored.
      this.pointerCount = copied;
      this.downTime = src.getDownTime();
      this.eventTime = src.getEventTime();
      this.metaState = src.getMetaState();
      this.buttonState = src.getButtonState();
      this.xPrecision = src.getXPrecision();
      this.yPrecision = src.getYPrecision();
      this.deviceId = src.getDeviceId();
      this.edgeFlags = src.getEdgeFlags();
      this.source = src.getSource();
      this.flags = src.getFlags();
   }
}
