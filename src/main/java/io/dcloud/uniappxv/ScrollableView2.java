/*
 * A scroll-container contract: implementers supply the scroller ViewGroup, position and size
 * queries, listener registration and scroll commands. The defaults turn bounce into an overscroll
 * mode, give animateScrollTo a shorter form and register a scroll view as a listener.
 */
package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ScrollableView2 extends ViewContainer {

   default void setBounces(boolean bounces) {
      // True allows overscroll always and false disables it, on the view returned by
      // getScrollerView.
      getScrollerView().setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
   }

   void scrollToPositionX(float value, boolean animated);

   void scrollToPosition(int x, int y, boolean animated);

   void animateScrollTo(int x, int y, boolean animated, long duration, Function0<Unit> onEnd);

   default void animateScrollTo(int x, int y, boolean animated) {
      // Passes -1 as the duration and null as the end callback, leaving both to the full overload.
      animateScrollTo(x, y, animated, -1L, null);
   }

   void addScrollListener(ScrollListener listener);

   default void setScrollTarget(UniNativeScrollViewImpl scrollView) {
      // The scroll view is registered as an ordinary ScrollListener, so removeScrollListener with
      // it undoes this.
      addScrollListener(scrollView);
   }

   void animateUpperLength(float value, boolean animated);

   void animateScrollBy(int x, int y, boolean animated);

   void removeScrollListener(ScrollListener listener);

   boolean getAndroidOverscroll();

   float getLowerLengthPx();

   int getScrollAssociativeContainer();

   int getScrollDirectionValue();

   int getScrollHeight();

   int getScrollWidth();

   int getScrollX();

   int getScrollY();

   ViewGroup getScrollerView();

   float getUpperLengthPx();

   boolean isScrollbarShown();

   void setScrollbarVisible(boolean visible);

   boolean isScrollbarDraggable();

   void setAndroidOverscroll(boolean overscroll);

   void setAndroidScrollbarDraggable(boolean draggable);

   void setLowerLength(float length);

   void setParentNestedScrollListener(NestedScrollListener listener);

   void setScrollAssociativeContainer(int container);

   void setScrollContentSize(UniNativeLayout size);

   void setScrollControlLocked(boolean locked);

   void setScrollDirection(int direction);

   void setUpperLength(float length);
}
