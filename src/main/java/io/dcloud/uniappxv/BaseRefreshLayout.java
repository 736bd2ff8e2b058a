/*
 * Base class for pull-to-refresh header views that report header motion to the owning scroll
 * view's element as refresherpulling events. The refresh framework calls onMoving as the header
 * moves. onMoving records the last positive offset and calls dispatchPullEvent, which converts the
 * pixel offset to dip and hands it to the element returned by host.getNativeLayoutListener().
 * While suppressPullEvents is set, nothing is reported.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import io.dcloud.uniappxv.runtime.UniRefresherEvent;
import io.dcloud.uniappxv.runtime.UniRefresherEventDetail;
import io.dcloud.uniappxv.ui.refresh.RefreshOverflowLayout;
import io.dcloud.uniappxv.utils.ValueHelper;

public abstract class BaseRefreshLayout extends FrameLayout implements RefreshHeaderComponent, RefreshHeader {
   public final UniNativeScrollViewImpl host;
   /**
    * Offset of the most recent positive pull, or null once a final zero event has been sent. This
    * lets onMoving report the return to zero exactly once.
    */
   public Integer lastPullOffset;
   /**
    * When true, onMoving returns at once and dispatches no pull events.
    */
   public boolean suppressPullEvents;

   public BaseRefreshLayout(Context context, UniNativeScrollViewImpl host) {
      super(context, null, 0);
      this.host = host;
   }

   public BaseRefreshLayout(Context context, UniNativeScrollViewImpl host, int defaultColor) {
      super(context, null, 0);
      this.host = host;
   }

   public View getView() {
      return this;
   }

   @Override
   public ToggleFlag getSpinnerStyle() {
      return ToggleFlag.ENABLED;
   }

   @Override
   public int getTriggerOffset() {
      return -1;
   }

   @Override
   public int setupRefreshKernel(RefreshOverflowLayout parent) {
      return 0;
   }

   /**
    * Forwards the color only when the direct parent is a PullToRefreshLayout. Otherwise the call
    * does nothing.
    */
   public void setPrimaryColor(int color) {
      ViewParent parent = this.getParent();
      PullToRefreshLayout layout = parent instanceof PullToRefreshLayout ? (PullToRefreshLayout)parent : null;
      if (layout != null) {
         layout.setPrimaryColor(color);
      }

   }

   @Override
   public void setRefreshLayout(PullToRefreshLayout parent) {
   }

   public final void dispatchPullEvent(String type, int eventId, int offset) {
      // A missing host or a missing layout listener drops the event silently.
      NativeNodeBase node = this.host;
      if (node != null) {
         UniElementImpl element = node.getNativeLayoutListener();
         if (element != null) {
            float offsetDip = ValueHelper.INSTANCE.value2dip(offset);
            // The event object is only built when a Kotlin listener is registered for this type
            element.dispatchRefresherEventRaw(eventId, offsetDip,
                  element.containsKotlinEvent(type)
                  ? new UniRefresherEvent(type, new UniRefresherEventDetail(Float.valueOf(offsetDip))) : null);
         }
      }
   }

   /**
    * Example: when the header is released and offsets arrive as 30, 12, 0, then 0 again, the
    * events are 30, 12 and 0, and the second 0 is skipped because lastPullOffset is already null.
    * A zero offset while still dragging sends nothing.
    */
   @Override
   public void onMoving(boolean isDragging, float percent, int offset, int headerHeight, int yDragRate) {
      if (this.suppressPullEvents) {
         return;
      }
      if (offset > 0) {
         this.lastPullOffset = offset;
         this.dispatchPullEvent("refresherpulling", 104, offset);
      } else if (!isDragging && offset == 0 && this.lastPullOffset != null) {
         this.lastPullOffset = null;
         this.dispatchPullEvent("refresherpulling", 104, 0);
      }
   }

}
