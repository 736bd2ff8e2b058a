package io.dcloud.uniappxv;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public interface ScrollableView2 extends ViewContainer {
   ScrollableView2Companion Companion = ScrollableView2Companion.INSTANCE;

   default void setBounces(boolean bounces) {
      getScrollerView().setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
   }

   void setScrollLeft(float value, boolean animated);

   void scrollTo(int x, int y, boolean animated);

   void scrollTo(int x, int y, boolean animated, long duration, Function0 onEnd);

   void addScrollListener(ScrollListener listener);

   void bindScrollView(UniNativeScrollViewImpl scrollView);

   void setScrollEnabled(boolean enabled);

   void setScrollTop(float value, boolean animated);

   void scrollBy(int x, int y, boolean animated);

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

   boolean reachedUpper();

   boolean reachedLower();

   void setAndroidOverscroll(boolean overscroll);

   void setAndroidScrollbarDraggable(boolean draggable);

   void setLowerLength(float length);

   void setParentNestedScrollListener(NestedScrollListener listener);

   void setScrollAssociativeContainer(int container);

   void setScrollContentSize(ScrollContentSize size);

   void setScrollControlLocked(boolean locked);

   void setScrollDirection(int direction);

   void setUpperLength(float length);
}
